package com.alrono.wisoapp.view.Information;

import com.alrono.wisoapp.framework.inAppPurchase.InAppItem;

import java.util.Comparator;

// Orders items by the number that follows the SKU prefix, lowest first.
class IapItemSkuComparator implements Comparator<InAppItem> {
    IapItemSkuComparator(IapItemListFragment iapItemListFragment) {
        super();
        fragment = iapItemListFragment;
    }

    @Override
    public int compare(InAppItem obj1, InAppItem obj2) {
        // Strips the fixed SKU prefix and parses the rest as an int. For example, "..._5" sorts
        // before "..._10" because the numbers are compared, not the strings. A remainder that is
        // not a plain integer throws NumberFormatException.
        int i = Integer.valueOf(obj2.getSku().replace("com.alrono.smartwhistle.recharge_sms_type_", "")).intValue();
        int j = Integer.valueOf(obj1.getSku().replace("com.alrono.smartwhistle.recharge_sms_type_", "")).intValue();
        // j belongs to obj1 and i to obj2, so a positive result means obj1 sorts after obj2,
        // giving ascending order.
        if(j > i)
            return 1;
        return j >= i ? 0 : -1;
    }

    final IapItemListFragment fragment;
}
