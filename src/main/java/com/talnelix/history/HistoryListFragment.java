/*
 * Lists one level of history rows for a given type and parent. construct stores those values as
 * fragment arguments, and onCreate reads them back, attaches the adapter and starts loader 0.
 * onCreateLoader builds a HistoryListLoader from the same fields, and the rows it loads go to the
 * adapter; a loader reset clears them. A clicked row goes to the host activity, either as a group
 * to open or as a leaf link.
 */
package com.talnelix.history;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

public class HistoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<HistoryManager.Row>> {
	
	public static final String EXTRA_RECENTS_TYPE = "recentstype";
	public static final String EXTRA_PARENT = "parent";
	public static final String EXTRA_PARENT_TITLE = "parenttitle";
	
	public interface OnHistoryEntrySelected {
		public void historyGroupSelected(HistoryManager.HistoryType type, String parent, String parentTitle);
		public void historyLeafSelected(HistoryManager.HistoryType type, String link);
	}
	
	/**
	 * The type is stored as its int form so it fits in the Bundle; onCreate turns it back with
	 * fromInt.
	 */
	public static HistoryListFragment construct(HistoryManager.HistoryType type, String parent, String parentTitle) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_RECENTS_TYPE, HistoryManager.HistoryType.toInt(type));
		args.putString(EXTRA_PARENT, parent);
		args.putString(EXTRA_PARENT_TITLE, parentTitle);
		
		HistoryListFragment fragment = new HistoryListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	HistoryListArrayAdapter mAdapter = null;
	private HistoryManager.HistoryType mHistoryType = HistoryManager.HistoryType.HISTORY;
	private String mParent = "";
	private String mParentTitle = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each key is checked on its own, so a missing one keeps the field's default of HISTORY or
		// an empty string. The arguments must be set, as construct does, before onCreate runs.
		Bundle args = getArguments();
		if (args.containsKey(EXTRA_RECENTS_TYPE))
			mHistoryType = HistoryManager.HistoryType.fromInt(args.getInt(EXTRA_RECENTS_TYPE));
		if (args.containsKey(EXTRA_PARENT))
			mParent = args.getString(EXTRA_PARENT);
		if (args.containsKey(EXTRA_PARENT_TITLE))
			mParentTitle = args.getString(EXTRA_PARENT_TITLE);
		
		mAdapter = new HistoryListArrayAdapter(getActivity());
		setListAdapter(mAdapter);		
        // The fields must be filled before this line, because onCreateLoader reads the type and
        // parent from them when it builds the loader.
        getLoaderManager().initLoader(0,null,this);
	}
	
	@Override
	public Loader<List<HistoryManager.Row>> onCreateLoader(int id, Bundle args) {
		return new HistoryListLoader(getActivity(), mHistoryType, mParent);
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
    	super.onListItemClick(list, view, position, id);
    	
    	HistoryManager.Row row = (HistoryManager.Row) list.getItemAtPosition(position);
    	
    	try {
    		OnHistoryEntrySelected listener = (OnHistoryEntrySelected) getActivity();
    		// An empty zapUrl marks a group. Its metadataUrl becomes the parent of the next list,
    		// and its hierarchy title becomes that screen's title.
    		if (row.entry.zapUrl.length() == 0)
    			listener.historyGroupSelected(row.entry.historyType, row.entry.metadataUrl, row.metadata.hierarchyTitle);
    		else
    			listener.historyLeafSelected(row.entry.historyType, row.entry.zapUrl);
    	} catch (ClassCastException e) {
    		// Host activity doesn't implement OnHistoryEntrySelected
    		e.printStackTrace();
    	}
	}
	
	public void onLoadFinished(Loader<List<HistoryManager.Row>> loader, List<HistoryManager.Row> items) {
		mAdapter.setData(items);
	}
	
	public void onLoaderReset(Loader<List<HistoryManager.Row>> loader) {
		// With null data the adapter's getCount returns 0, so the list shows no rows until the
		// next load finishes.
		mAdapter.setData(null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Turn off the ListView dividers...
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
	}
	
	@Override
	public void onResume() {
		
		// Update title if we have one
		if (mParentTitle.length() > 0) {
			// Only a non-empty title is applied, so a list built with the default empty title
			// keeps the activity's current title.
			getActivity().setTitle(mParentTitle);
		}
		
		super.onResume();
	}
}
