/*
 * Draws one circle per page in a horizontal row and fills the circle at the current index;
 * setCount and setCurrent trigger a redraw, and each dot gets a slot four radii wide.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
public class CirclePageIndicator extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int count;
    private int current;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4dp in pixels; at density 2 it is 8px, so three dots ask onMeasure for
        // 96px by 32px.
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.DKGRAY);
        strokePaint.setColor(Color.LTGRAY);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (count * radius * 4), widthMeasureSpec), resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the row: with width 96, three dots and radius 8, start is (96 - 96) / 2 + 16 =
        // 16, which gives centres at 16, 48 and 80.
        float start = (getWidth() - count * radius * 4) / 2 + radius * 2;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + i * radius * 4, getHeight() / 2f, radius, i == current ? fillPaint : strokePaint);
        }
    }
}
