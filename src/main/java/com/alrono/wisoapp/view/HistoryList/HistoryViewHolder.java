/*
 * Caches a history row's title view so a recycled row can be rebound without another findViewById.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.widget.TextView;

class HistoryViewHolder
{
    TextView titleView;


    public HistoryViewHolder(HistoryListFragment fragment, TextView titleView)
    {
        this.fragment = fragment;
        this.titleView = titleView;
    }

    final HistoryListFragment fragment;
}
