/*
 * Keeps a LinearLayout of tabs inside a horizontal scroll view and ties it to one ViewPager.
 * setViewPager takes the pager's page change listener slot and builds the tabs; a tap moves the
 * pager, and the pager's onPageSelected marks the matching tab as selected. Because this class
 * occupies that slot, an outside listener is set through setOnPageChangeListener and has every
 * pager callback forwarded to it. notifyDataSetChanged must be called again whenever the adapter's
 * pages change.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * A row of tabs for a ViewPager: an icon tab (TabImageView) per page when the adapter gives
 * icons, a title tab (TabTextView) otherwise. Indicator type 1 (the wizard) shows the tabs
 * without letting a tap change the page.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    /**
     * Set on each measure to the width divided by the tab count, so 720px over 4 tabs gives 180;
     * with fewer than two tabs it is -1. The field is package-visible.
     */
    int maxTabWidth;
    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int selectedIndex;
    private int indicatorType;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (indicatorType == 1) {
                return;
            }
            // Only the two tab classes built in notifyDataSetChanged receive this listener, and
            // the index each one carries is the page to show.
            int newSelected = view instanceof TabImageView ? ((TabImageView) view).getIndex() : ((TabTextView) view).getIndex();
            viewPager.setCurrentItem(newSelected);
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setIndicatorType(int type) {
        indicatorType = type;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = tabLayout.getChildCount();
        maxTabWidth = childCount > 1 ? MeasureSpec.getSize(widthMeasureSpec) / childCount : -1;
        // With an exact width the tabs are stretched to fill the viewport, so their weights share
        // the whole width.
        setFillViewport(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing, and a previous pager has this class removed
        // as its listener first.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        // Needs a pager to be set, since the pager's adapter supplies the pages.
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            // An icon tab needs an IconPagerAdapter and a non-zero resource id for that page;
            // every other page gets a text tab, and a null title is shown as empty text.
            if (iconAdapter != null && iconAdapter.getIconResId(i) != 0) {
                TabImageView image = new TabImageView(this, getContext());
                image.index = i;
                image.setImageResource(iconAdapter.getIconResId(i));
                tab = image;
            } else {
                TabTextView text = new TabTextView(this, getContext());
                text.index = i;
                CharSequence title = adapter.getPageTitle(i);
                text.setText(title == null ? "" : title);
                tab = text;
            }
            tab.setFocusable(true);
            tab.setOnClickListener(tabClickListener);
            // Zero width with weight 1 gives every tab an equal share of the row.
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        if (selectedIndex > adapter.getCount()) {
            selectedIndex = adapter.getCount() - 1;
        }
        setCurrentItem(selectedIndex);
        requestLayout();
    }

    public void setCurrentItem(int item) {
        selectedIndex = item;
        // Also moves the pager, so a call here keeps the pager and the tabs in step.
        viewPager.setCurrentItem(item);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
