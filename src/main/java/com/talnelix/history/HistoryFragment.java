/*
 * Lists two choices, recents and favourites, and passes the tapped one to the hosting activity. It
 * sends the history type, the top-level group and the row's title. Labels come from string
 * resources looked up by name.
 */
package com.talnelix.history;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * HistoryActivity's top screen: picks history or favourites, whose top-level rows then list as
 * the group "" of that type.
 */
public class HistoryFragment extends ListFragment {

	private String[] mTitles = null;

	private String string(String name) {
		Resources resources = getResources();
		return resources.getString(resources.getIdentifier(name, "string", getActivity().getPackageName()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In the order of HistoryType's ints: HISTORY, FAVORITES.
		mTitles = new String[] { string("erhistoryrecents"), string("erhistoryfavorites") };
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mTitles));
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);

		// The hosting activity must implement OnHistoryEntrySelected, or this cast throws
		// ClassCastException.
		HistoryListFragment.OnHistoryEntrySelected listener = (HistoryListFragment.OnHistoryEntrySelected) getActivity();
		// The row position serves as the type's int, and the empty group selects the entries that
		// sit at the top level.
		listener.historyGroupSelected(HistoryManager.HistoryType.fromInt(position), "", mTitles[position]);
	}

	@Override
	public void onResume() {
		// The screen title is set on each resume.
		getActivity().setTitle(string("erhistorytitle"));
		super.onResume();
	}
}
