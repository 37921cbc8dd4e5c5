/*
 * Offers a list of countries with their phone codes to pick from. onCreate loads the country codes
 * from the database into a map keyed by country id, then builds one entry per distinct country
 * from the locales the runtime knows, keeping only countries that have a code. Clicking a row
 * posts the chosen DeviceItem on the event bus and pops this fragment off the back stack.
 */
package com.alrono.wisoapp.view.Other;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.CountryCode;
import com.alrono.wisoapp.framework.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import de.greenrobot.event.EventBus;

public class WisoListFragment extends ListFragment {
	private AQuery aq;
	/**
	 * Keys are country ids from the database, matched against Locale.getCountry values when the
	 * list is built.
	 */
	private Map<String, CountryCode> countryCodes = new HashMap<String, CountryCode>();

	List<DeviceItem> countries = new ArrayList<DeviceItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppServices.getDatabaseHelper();
		for (CountryCode code : DatabaseHelper.getCountryCodes(getActivity())) {
			countryCodes.put(code.countryId, code);
		}
		countries = buildCountryList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater
				.inflate(R.layout.fragment_wiso_list, container, false);

		aq = new AQuery(getActivity(), view);
		aq.id(R.id.text_title).text(R.string.str_profile_country);
		setListAdapter(new DeviceListAdapter(this));

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes the sorted list built in onCreate, so the posted item matches the
		// row the user clicked.
		EventBus.getDefault().post(countries.get(position));
		getFragmentManager().popBackStack();
	}
	private List<DeviceItem> buildCountryList() {
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<String> countries = new ArrayList<String>();
		List<DeviceItem> list = new ArrayList<DeviceItem>();

		for (Locale locale : locales) {
			String country = locale.getDisplayCountry();
			try {
				// Several locales share one country, for example en_US and es_US show the same
				// display name, so names already added are skipped; language-only locales have an
				// empty country and are also skipped.
				if (country.trim().length() > 0 && !countries.contains(country)
						&& countryCodes.containsKey(locale.getCountry())) {
					DeviceItem item = new DeviceItem();
					item.name = country;
					item.address = locale.getCountry();
					item.info = countryCodes.get(locale.getCountry()).phoneCode;
					list.add(item);
					countries.add(country);
				}
			} catch (MissingResourceException ignored) {
			}

		}
		// Sorted by display name, ignoring case, which fixes the row order that onListItemClick
		// relies on.
		Collections.sort(list, new Comparator<DeviceItem>() {

			@Override
			public int compare(DeviceItem lhs, DeviceItem rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}
		});
		return list;
	}
}
