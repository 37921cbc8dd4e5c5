/*
 * Shows the fragment's devices collection in a ListView, reading its size and items on every call
 * so it keeps no copy of its own. Each item is cast to DeviceItem and bound as name and address
 * into the same item_add_device layout as the Bluetooth list, with the row views cached in a
 * CopyWisoViewHolder tag.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.view.Other.DeviceItem;

class CopyWisoListAdapter extends BaseAdapter {

    final CopyWisoListFragment fragment;

    CopyWisoListAdapter(CopyWisoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.devices.size();
    }

    @Override
    public Object getItem(int i) {
        return fragment.devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CopyWisoViewHolder holder;
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_add_device, viewGroup, false);
            holder = new CopyWisoViewHolder(fragment,
                    (TextView) view.findViewById(R.id.text_device_name),
                    (TextView) view.findViewById(R.id.text_device_address));
            view.setTag(holder);
        } else {
            holder = (CopyWisoViewHolder) view.getTag();
        }

        // The cast throws ClassCastException if the fragment's list holds anything other than a
        // DeviceItem.
        DeviceItem item = (DeviceItem)fragment.devices.get(i);

        holder.nameView.setText(item.name);
        // A null address is written as empty text so a reused row cannot keep the previous item's
        // address.
        if (item.address != null)
            holder.addressView.setText(item.address);
        else
            holder.addressView.setText("");

        return view;
    }

}
