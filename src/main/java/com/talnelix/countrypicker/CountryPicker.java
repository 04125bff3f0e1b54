/*
 * A dialog fragment that lists countries built from the JVM's available locales, sorted by display
 * name, and reports the tapped country's name and code to a listener. populateCountries builds
 * both a sorted list and a code-keyed map into static fields shared by every instance and by the
 * static getters. The first getter call that finds its field null rebuilds both. newInstance
 * stores the dialog title in the arguments, and onCreateView reads it back when it builds the list
 * view.
 */
package com.talnelix.countrypicker;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryPicker extends DialogFragment {

	private List<Country> selectedCountriesList;
	/**
	 * Static caches filled together by populateCountries and shared across all pickers.
	 */
	private static Map<String, Country> countriesByCode;
	private static List<Country> allCountriesList;
	private CountryListAdapter adapter;
	private CountryPickerListener listener;
	private ListView countryListView;

	/**
	 * Get list of all available Country objects
	 * 
	 * @return List of Country objects
	 */
	public static List<Country> getAllCountries() {
		// Either getter finding its field null rebuilds both collections.
		if (allCountriesList == null) {
			populateCountries();
		}
		return allCountriesList;
	}

	/**
	 * Get map of all Country objects with key being ISO code
	 * 
	 * @return Map of ISO codes and Country objects
	 */
	public static Map<String, Country> getCountriesByCode() {
		if (countriesByCode == null) {
			populateCountries();
		}
		return countriesByCode;
	}

	/**
	 * Create a {@link CountryPicker} instance
	 * 
	 * @param dialogTitle
	 *            Title of Picker dialog
	 */
	public static CountryPicker newInstance(String dialogTitle) {
		CountryPicker picker = new CountryPicker();
		Bundle bundle = new Bundle();
		bundle.putString("dialogTitle", dialogTitle);
		picker.setArguments(bundle);
		return picker;
	}

	private static void populateCountries() {
		allCountriesList = new ArrayList<Country>();
		countriesByCode = new HashMap<String, Country>();
		
		// Locales supply the country codes, so the list depends on what the runtime provides.
		Locale[] locs = Locale.getAvailableLocales();

		for (Locale loc : locs) {
			String countryCode = loc.getCountry();
			// Several locales can share one country, such as en_US and es_US both giving US, so
			// only the first one seen is kept.
			if(countriesByCode.containsKey(countryCode))
			{
				continue;
			}
			// Language-only locales have an empty country code and are skipped.
			if (countryCode.length() > 0) {
				Country country = new Country();
				country.setCode(countryCode);
				// Names are shown in the default locale's language.
				country.setName(loc.getDisplayCountry());
				allCountriesList.add(country);
				countriesByCode.put(countryCode, country);
			}
		}
		Collections.sort(allCountriesList, new Comparator<Country>() {
			@Override
			public int compare(Country object1, Country object2) {
				// Plain String comparison, so the order is case-sensitive and not locale-collated.
				return object1.getName().compareTo(object2.getName());
			}
		});
	}

	/**
	 * Get the ListView used interally by CountryPicker
	 * 
	 * @return Dialog's ListView
	 */
	public ListView getCountryListView() {
		return countryListView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		String packageName = getActivity().getPackageName();
		Resources resources = getActivity().getResources();

		View dialogView = inflater.inflate(resources.getIdentifier("ercountrypicker", "layout", packageName), null);

		// A per-instance copy backs the adapter, so positions from clicks index this list, not the
		// shared static one.
		selectedCountriesList = new ArrayList<Country>();
		selectedCountriesList.addAll(getAllCountries());

		Bundle extras = getArguments();
		// With no arguments, as when the picker is created without newInstance, the dialog title
		// is left unset.
		if (extras != null) {
			String dialogTitle = extras.getString("dialogTitle");
			getDialog().setTitle(dialogTitle);
		}

		countryListView = (ListView) dialogView.findViewById(resources.getIdentifier("er_country_picker_listview", "id",
				packageName));

		adapter = new CountryListAdapter(getActivity(), selectedCountriesList);
		countryListView.setAdapter(adapter);

		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored until a listener has been set.
				if (listener != null) {
					Country country = selectedCountriesList.get(position);
					listener.onSelectCountry(country.getName(),
							country.getCode());
				}
			}
		});
		return dialogView;
	}

	/**
	 * Set the {@link CountryPickerListener}
	 * 
	 * @param listener
	 *            a {@link CountryPickerListener}
	 */
	public void setListener(CountryPickerListener listener) {
		// Can be set at any time before a tap. Only the latest listener receives selections.
		this.listener = listener;
	}
}
