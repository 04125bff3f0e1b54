/*
 * Fills platform single-line list rows with the names of a Country list.
 */
package com.talnelix.countrypicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each country of the list by its name, in the list's order.
 */
public class CountryListAdapter extends ArrayAdapter<Country> {

	public CountryListAdapter(Context context, List<Country> countries) {
		super(context, android.R.layout.simple_list_item_1, countries);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and sets it to the item's toString, which is
		// then replaced by the country name.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
