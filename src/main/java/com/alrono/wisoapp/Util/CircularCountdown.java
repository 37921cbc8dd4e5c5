/*
 * Draws a white stroked arc that grows clockwise from near the top as time passes since start(),
 * reaching a full circle after maxTime milliseconds. start() records the start time and posts
 * tickTask, which recomputes progress about every 10 ms and asks for a redraw; stop() removes
 * pending ticks and clears the arc. onDraw uses the paint that setRadius creates, and maxTime must
 * be set above zero before start() because tickTask divides and takes a remainder by it.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class CircularCountdown extends View {
    long startTime;
    long currentTime;
    long maxTime;
    long elapsed;
    long cycleElapsed;
    double progress;
    Handler handler = new Handler();
    private Paint paint;
    private float radius;
    private RectF arcBounds;
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            currentTime = System.currentTimeMillis();
            elapsed = currentTime - startTime;
            // For example, with maxTime 3000 and elapsed 1500, cycleElapsed is 1500 and progress
            // is 0.5, which draws a 180 degree sweep.
            cycleElapsed = (elapsed % maxTime);
            progress = (double) cycleElapsed / (double) maxTime;
            // Ticks stop being posted once elapsed passes maxTime; past that point the remainder
            // would wrap back to a small value, so progress is pinned to a full circle instead.
            if (elapsed <= maxTime) {
                handler.postDelayed(tickTask, 10);
            } else {
                progress = 1.0;
            }
            invalidate();
        }
    };


    public CircularCountdown(Context context) {
        super(context);
        init(context);
    }

    public CircularCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularCountdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        arcBounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = canvas.getWidth() / 2;
        float height = canvas.getHeight() / 2;
        float space = 10;
        // Square bounds derived from the view's height
        arcBounds.set(space, space, height * 2 - space, height * 2 - space);
        // Android measures angles clockwise from the 3 o'clock position, so -85 starts the arc 5
        // degrees past the top; the sweep is progress times 360.
        canvas.drawArc(arcBounds, -85, (float) (progress * 360.0), false, paint);
    }

    public void setMaxTime(long max) {
        maxTime = max;
    }

    public void setRadius(float _radius) {
        this.radius = _radius;
        // The cast applies before the division, so the width is the whole-number radius divided by
        // 8 with integer rounding down: a radius of 84.7 gives 10.
        int strokewidth = (int) _radius / 8;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokewidth);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setColor(Color.parseColor("#FFFFFF"));
    }

    public void start() {
        startTime = System.currentTimeMillis();
        currentTime = startTime;
        handler.post(tickTask);
    }

    public void stop() {
        handler.removeCallbacks(tickTask);
        // Resetting progress makes the next draw a zero-length sweep, so the arc disappears.
        progress = 0.0;
        invalidate();
    }
}
