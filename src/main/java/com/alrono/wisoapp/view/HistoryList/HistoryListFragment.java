/*
 * Shows the user's history as a list of start times, newest first. onCreateView registers with the
 * EventBus, wires up the list and its click handler, and asks the server for history. The reply
 * arrives as a HistoryFromEvent, which rebuilds entries and the entry-to-event map that the
 * adapter and the click handler share. A click opens a HistoryEventFragment for the event behind
 * that row, posted as an ADD_FRAGMENT event. Bus registration lasts from onCreateView to
 * onDestroyView, so replies and commands are handled only while the view exists.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryItemEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryListFragment
        extends Fragment
{
    private AQuery query;
    private List<HistoryItemEvent> historyEvents;
    List<HistoryEntry> entries = new ArrayList<>();
    /**
     * HistoryEntry keeps Object's equals and hashCode, so this map is keyed by identity. The click
     * handler finds an event through the very entry object held in entries, and two entries with
     * the same timestamp stay separate.
     */
    Map<HistoryEntry, HistoryItemEvent> entryEvents = new HashMap<>();
    private HistoryListAdapter adapter;

    private void requestHistory()
    {
        // When offline, no request is sent and no waiting dialog appears; a no-connection dialog
        // is requested instead.
        if (AppServices.getNetworkManager().isConnected()) {
            // The HistoryFromEvent handler dismisses this dialog, so it stays up until the server
            // replies.
            WaitingDialog.show(getActivity());
            AppServices.getExchangeEngine()
                    .sendRetrieveHistory(new HistoryToEvent());
        } else {
            EventBus.getDefault().post(new AppEvent(EventCommand
                    .DIALOG_NO_CONNECTION));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        query = new AQuery(getActivity(), view);

        ListView listView = (ListView) view.findViewById(R.id.list_history_event);
        adapter = new HistoryListAdapter(HistoryListFragment.this);
        listView.setAdapter(adapter);
        //=============OnItemClick====================
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                if (AppServices.getNetworkManager().isConnected()) {
                    HistoryEventFragment fragment = new HistoryEventFragment();
                    // position indexes the sorted entries list that the adapter also reads, and
                    // the identity map turns that entry into its server event.
                    fragment.setItemEvent(entryEvents.get(entries.get(position)));
                    EventBus.getDefault().post(new AppEvent(EventCommand
                            .ADD_FRAGMENT, fragment, HistoryEventFragment.class.getSimpleName()));
                } else {
                    EventBus.getDefault().post(new AppEvent(EventCommand
                            .DIALOG_NO_CONNECTION));
                }
            }
        });

        requestHistory();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(AppEvent event)
    {
        switch(event.command) {

            case CLEAR_USER_DATA:
                // Both collections are cleared together, so the map never holds events for rows
                // that are no longer shown.
                entries.clear();
                entryEvents.clear();
                adapter.notifyDataSetChanged();
                break;

            case RELOAD_HISTORY:
                requestHistory();
                break;
        }
    }

    public void onEventMainThread(HistoryFromEvent event)
    {
        // Each reply replaces the whole list rather than merging into it.
        historyEvents = event.itenEvents;
        entries.clear();
        entryEvents.clear();

        for (HistoryItemEvent historyEvent : historyEvents) {
            // The raw start time becomes a Date for sorting and a separate string for the row
            // text.
            Date timeStamp = DateKeyUtils.parseStringShortToDate(historyEvent.client_start_time);
            String dislayTimeStamp = DateKeyUtils.parseLongDateToString(timeStamp);
            HistoryEntry e = new HistoryEntry(timeStamp, dislayTimeStamp);
            entries.add(e);
            entryEvents.put(e, historyEvent);
        }

        // Reversing HistoryEntry's natural order puts the latest start time first, e.g. entries at
        // 09:00 and 10:00 are listed as 10:00, then 09:00.
        Collections.sort(entries, Collections.reverseOrder());
        adapter.notifyDataSetChanged();

        // Closes the dialog opened in requestHistory, after the list has been refreshed.
        WaitingDialog.dismiss();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
