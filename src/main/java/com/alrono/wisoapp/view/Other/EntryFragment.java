/*
 * Holds the entry screen until a registration reply arrives on the event bus, and on success asks
 * the app to open the main fragment. It registers with the bus in onCreate and unregisters in
 * onDestroyView.
 */
package com.alrono.wisoapp.view.Other;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;

import de.greenrobot.event.EventBus;

public class EntryFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_entry, container, false);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * A result other than "success" posts nothing, so the entry screen stays in place.
	 */
	public void onEvent(RegisterFromEvent event) {
		if (event.result.equals("success")) {
			AppEvent appEvent = new AppEvent(
					EventCommand.ENTER_MAIN_FRAGMENT);
			EventBus.getDefault().post(appEvent);
		}
	}
}
