/* Stand-in for ViewPagerIndicator's IconPagerAdapter (not served): a pager adapter that gives each page an icon. */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
