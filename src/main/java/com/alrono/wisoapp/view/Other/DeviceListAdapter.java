/*
 * Feeds the owning WisoListFragment's countries list of DeviceItem entries to a list view, reading
 * the count and items from that list on each call. New rows are inflated from the item layout and
 * keep a DeviceViewHolder in their tag. Recycled rows reuse that holder instead of looking up the
 * text views again.
 */
package com.alrono.wisoapp.view.Other;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrono.cn.wiso.R;

class DeviceListAdapter  extends BaseAdapter {
    final WisoListFragment fragment;

    DeviceListAdapter(WisoListFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return this.fragment.countries.size();
    }

    @Override
    public Object getItem(int position) {
        return this.fragment.countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View root;
        DeviceViewHolder holder;
        if (convertView != null) {
            root = convertView;
            holder = (DeviceViewHolder) root.getTag();
        } else {
            root = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_add_device, parent, false);
            holder = new DeviceViewHolder(this.fragment
                    , (TextView) root.findViewById(R.id.text_device_name)
                    , (TextView) root.findViewById(R.id.text_device_address)
            );
            root.setTag(holder);
        }

        DeviceItem item = this.fragment.countries.get(position);
        holder.nameView.setText(item.name);
        // A null address becomes empty text, so a recycled row never keeps the previous item's
        // address.
        if (item.address != null) {
            holder.addressView.setText(item.address);
        } else {
            holder.addressView.setText("");
        }

        return root;
    }


}
