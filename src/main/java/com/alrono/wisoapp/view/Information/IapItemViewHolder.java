/*
 * Holds a row's name and price views so a recycled row is rebound without another findViewById.
 */
package com.alrono.wisoapp.view.Information;

import android.widget.TextView;

class IapItemViewHolder {
    public IapItemViewHolder(IapItemListFragment p_Fragment, TextView p_NameView, TextView p_PriceView) {
        fragment = p_Fragment;
        nameView = p_NameView;
        priceView = p_PriceView;
    }
    final IapItemListFragment fragment;
    TextView nameView;
    TextView priceView;

}
