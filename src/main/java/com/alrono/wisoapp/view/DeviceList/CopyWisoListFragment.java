/*
 * Shows the devices known to the BLE manager as a list and hands the chosen one back through the
 * EventBus. onCreate fills the shared devices list once, and onCreateView inflates the layout,
 * sets the title and attaches an adapter that is given this fragment. A tap posts the selected
 * DeviceItem and pops the back stack, closing the list.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.view.Other.DeviceItem;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class CopyWisoListFragment extends ListFragment
{
    private AQuery     query;
    List<DeviceItem> devices = new ArrayList<>();

    /**
     * Clearing first keeps repeated calls from duplicating entries; each Device becomes a
     * DeviceItem carrying only its name and MAC address.
     */
    private List<DeviceItem> loadDevices()
    {
        devices.clear();


        for (Device d : AppServices.getBleDeviceManager().getDevices())
        {
            DeviceItem item = new DeviceItem();
            item.name = d.deviceName;
            item.address = d.macAddress;
            devices.add(item);
        }


        return devices;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadDevices();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wiso_list, container, false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_title).text(R.string.str_sz_infomation);
        CopyWisoListAdapter adapter = new CopyWisoListAdapter(this);
        setListAdapter(adapter);

        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onListItemClick(ListView l,
                                View v,
                                int    position,
                                long   id)
    {
        super.onListItemClick(l, v, position, id);
        // The position indexes devices directly, so the adapter must present items in the same
        // order as this list.
        EventBus.getDefault().post(devices.get(position));
        getFragmentManager().popBackStack();
    }
}
