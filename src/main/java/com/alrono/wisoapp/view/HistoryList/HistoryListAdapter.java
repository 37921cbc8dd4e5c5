/*
 * Feeds the history list view from the fragment's entries list, reading it on every call, so
 * notifyDataSetChanged after the fragment changes the list is all a refresh needs. Rows are
 * inflated once and recycled through a view holder kept in the row's tag. Each row shows only the
 * entry's display time.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrono.cn.wiso.R;

class HistoryListAdapter extends BaseAdapter
{
    final HistoryListFragment fragment;

    HistoryListAdapter(HistoryListFragment fragment)
    {
        this.fragment = fragment;
    }

    private void bindTitle(final String str, TextView textView)
    {
        textView.setText(str);
    }

    @Override
    public int getCount()
    {
        return fragment.entries.size();
    }

    @Override
    public Object getItem(int position)
    {
        return fragment.entries.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the row position, so ids shift whenever the list is re-sorted or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = null;
        HistoryViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater =
                    fragment.getActivity().getLayoutInflater();
            rowView = inflater.
                    inflate(R.layout.item_history_event_title, parent,
                            false);
            holder = new HistoryViewHolder(fragment,
                    (TextView) rowView
                            .findViewById(R.id.txt_event_title));
            rowView.setTag(holder);
        } else {
            // A recycled row carries the holder set when it was first inflated, so findViewById
            // runs once per row view.
            holder = (HistoryViewHolder) convertView.getTag();
            rowView = convertView;
        }

        bindTitle(fragment.entries.get(position).displayTime, holder.titleView);

        return rowView;
    }
}
