/*
 * Adapts the fragment's live items list to list rows. getCount, getItem and getItemId read that
 * list on every call, and getView recycles rows. A new row is inflated once and its two text views
 * are cached in an IapItemViewHolder stored as the view's tag. A recycled row gets that holder
 * back from its tag, so each row is only rebound.
 */
package com.alrono.wisoapp.view.Information;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.framework.inAppPurchase.InAppItem;

/**
 * Lists the fragment's items live, so call notifyDataSetChanged after changing that list.
 */
class IapItemListAdapter extends BaseAdapter {
    IapItemListAdapter(IapItemListFragment iapItemListFragment) {
        super();
        fragment = iapItemListFragment;
    }

    @Override
    public int getCount() {
        return fragment.items.size();
    }

    @Override
    public Object getItem(int i) {
        return fragment.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes; this matches
        // BaseAdapter's default of no stable ids.
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        IapItemViewHolder iapitemviewholder;
        // A null view means there is no row to recycle. Inflating with the parent and false gives
        // the row layout params without attaching it, since the list view attaches it itself.
        if(view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_iap_purchase, viewgroup, false);
            iapitemviewholder = new IapItemViewHolder(fragment, (TextView)view.findViewById(R.id.text_item_name), (TextView)view.findViewById(R.id.text_price));
            view.setTag(iapitemviewholder);
        } else {
            iapitemviewholder = (IapItemViewHolder)view.getTag();
        }
        InAppItem item = (InAppItem)fragment.items.get(i);
        // The raw title goes through the fragment's beforeParenthesis before display; the price is
        // shown unchanged.
        iapitemviewholder.nameView.setText(fragment.beforeParenthesis(item.title));
        iapitemviewholder.priceView.setText(item.price);
        return view;
    }


    /**
     * The adapter keeps no copy of the items, only this reference.
     */
    final IapItemListFragment fragment;
}
