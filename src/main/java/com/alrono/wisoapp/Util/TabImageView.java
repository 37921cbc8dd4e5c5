/*
 * ImageView built with the indicator's tab style attribute. It keeps its width within the owning
 * TabPageIndicator's maxTabWidth, and getIndex returns the index field.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.widget.ImageView;

import com.alrono.cn.wiso.R;

class TabImageView extends ImageView {
    final TabPageIndicator indicator;
    int index;

    public TabImageView(TabPageIndicator inkIndicator, Context context) {
        super(context, null, R.attr.vpiTabPageIndicatorStyle);
        indicator = inkIndicator;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A width wider than a positive cap is measured again at exactly the cap: cap 200 with
        // natural width 260 gives 200. A cap of 0 or less turns this off.
        if (indicator.maxTabWidth > 0 && getMeasuredWidth() > indicator.maxTabWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(indicator.maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
