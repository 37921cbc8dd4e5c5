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
    public int compare(InAppItem first, InAppItem second) {
        // Strips the fixed SKU prefix and parses the rest as an int. For example, "..._5" sorts
        // before "..._10" because the numbers are compared, not the strings. A remainder that is
        // not a plain integer throws NumberFormatException.
        int secondNumber = Integer.parseInt(second.getSku().replace("com.alrono.smartwhistle.recharge_sms_type_", ""));
        int firstNumber = Integer.parseInt(first.getSku().replace("com.alrono.smartwhistle.recharge_sms_type_", ""));
        // A positive result means first sorts after second,
        // giving ascending order.
        if(firstNumber > secondNumber)
            return 1;
        return firstNumber >= secondNumber ? 0 : -1;
    }

    final IapItemListFragment fragment;
}
