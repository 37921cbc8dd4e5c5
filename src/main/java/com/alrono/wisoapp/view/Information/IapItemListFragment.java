/*
 * Lists in-app purchase items and starts a purchase when one is tapped. onCreateView asks the IAP
 * connector for all items, and an InAppInventory event delivers them. That handler marks owned
 * items, drops items whose SKU contains "unlimited", sorts the rest and refreshes the adapter. A
 * purchase result arrives as an IapReceiptFromEvent and is shown through a dialog event posted
 * back on the bus. The purchasing flag blocks a second purchase until the fragment resumes again,
 * and bus registration lasts only from onResume to onPause.
 */
package com.alrono.wisoapp.view.Information;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptFromEvent;
import com.alrono.wisoapp.framework.inAppPurchase.InAppInventory;
import com.alrono.wisoapp.framework.inAppPurchase.InAppItem;
import com.alrono.wisoapp.framework.inAppPurchase.InAppPurchase;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IapItemListFragment
        extends Fragment
{
    private AQuery query;
    List<InAppItem> items = new ArrayList<>();
    private IapItemListAdapter adapter;
    private AlertDialog dialog;
    boolean purchasing;

    public IapItemListFragment()
    {
        // Created with the fragment rather than with the view, so the same adapter is reattached
        // each time onCreateView runs.
        adapter = new IapItemListAdapter(IapItemListFragment.this);
    }

    /**
     * Returns the text before the first "(", e.g. "Pro (App)" gives "Pro " with the trailing
     * space. Text without "(" makes indexOf return -1 and substring throw.
     */
    final String beforeParenthesis(String str)
    {
        return str.substring(0, str.indexOf("("));
    }

    private void loadPurchaseItems()
    {
        AppServices.getIapConnector().getAllPurchaseItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_iap_item_list, container, false);
        query = new AQuery(getActivity(), view);

        query.id(R.id.text_title).text(R.string.str_iap_title);

        ListView listView = (ListView) view.findViewById(R.id.list_iap_item);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // While the flag is set, further taps are ignored; only onResume clears it.
                if (!purchasing) {
                    purchasing = true;

                    // A SUBSCRIPTION payload naming the product is posted before the purchase flow
                    // starts.
                    EventPayload p =
                            new EventPayload(EventType.SUBSCRIPTION);
                    p.source = items.get(position).productId;
                    EventBus.getDefault().post(p);
                    AppServices.getIapConnector()
                            .buyItem(getActivity(), items.get(position).productId, "");
                }
            }
        });

        loadPurchaseItems();

        return view;
    }

    public void onEventMainThread(IapReceiptFromEvent event)
    {
        // The dialog command is DIALOG_COMMON_ERROR for both outcomes; only the success dialog
        // gets a listener, which pops this fragment off the back stack when OK is pressed.
        if (event != null) {
            WaitingDialog.dismiss();
            // Any result other than exactly "success" is treated as failure, and a null result
            // throws.
            if (event.result.equals("success")) {
                AppEvent eventDialog =
                        new AppEvent(EventCommand.DIALOG_COMMON_ERROR);
                eventDialog.description = getResources().getString(R
                        .string.str_dialog_subscription_success_2);
                eventDialog.buttonText = getActivity()
                        .getResources().getString(R.string.str_ok);
                eventDialog.listener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getFragmentManager().popBackStack();
                    }
                };
                EventBus.getDefault().post(eventDialog);
            } else {
                AppEvent eventDialog =
                        new AppEvent(EventCommand.DIALOG_COMMON_ERROR);
                eventDialog.description = getResources().getString(R
                        .string.str_dialog_subscription_fail_2);
                eventDialog.buttonText = getActivity()
                        .getResources().getString(R.string.str_ok);
                EventBus.getDefault().post(eventDialog);
            }
        }
    }


    public void onEventMainThread(InAppInventory inventory)
    {
        if (inventory != null) {
            // items now refers to the list that getAllSkus returns, and the marking, removals and
            // sort below act on it.
            items = inventory.getAllSkus();

            List<InAppPurchase> purchases =
                    inventory.getAllPurchases();

            IapItemSkuComparator comparator = new IapItemSkuComparator(this);
            Map<Integer, InAppItem> hideItems =
                    new HashMap<Integer, InAppItem>();

            // The item scan runs once per purchase, so with no purchases nothing is marked or
            // hidden. E.g. purchases [a] and items [a, b-unlimited] mark a as purchased and hide
            // b-unlimited.
            for (InAppPurchase p : purchases) {
                for (InAppItem i : items) {
                    if (i.getSku().contains("unlimited")) {
                        // Keying by index means repeating the scan for each purchase stores one
                        // entry per item, not duplicates.
                        hideItems.put(items.indexOf(i), i);
                    }
                    if (p.getSku().equals(i.getSku())) {
                        i.purchased = true;
                    }
                }
            }

            // Removal runs after the scan so the loop above never changes the list it iterates.
            // Items are removed by identity, since each removal shifts the later indexes.
            for (int key : hideItems.keySet()) {
                items.remove(hideItems.get(key));
            }

            if (items.size() > 0) {
                Collections.sort(items, comparator);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration runs only from onResume to onPause, so inventory or receipt events posted
        // while paused are not delivered here.
        EventBus.getDefault().register(this);
        purchasing = false;
    }
}
