package com.talnelix.history;

import android.content.Context;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public class HistoryListLoader extends AsyncTaskLoader<List<HistoryManager.Row>> implements HistoryManager.ChangeListener {

	private Context mContext = null;
	private HistoryManager.HistoryType mHistoryType = HistoryManager.HistoryType.HISTORY;
	private String mParent = "";
	
	public HistoryListLoader(Context context, HistoryManager.HistoryType historyType, String parent) {
		super(context);

		mContext = context;
		mHistoryType = historyType;
		mParent = parent;
	}
	
	@Override
	public void onChange() {
		// Our dataset has changed data, so force a content change to reload the list
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		// Pairs with the registration in onStartLoading so a reset loader no longer gets change
		// callbacks.
		HistoryManager.get(mContext).unregisterChangeListener(this);
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		HistoryManager.get(mContext).registerChangeListener(this);
		// Nothing is cached, so every start reloads from HistoryManager.
		forceLoad();
	}
	
    @Override
    public List<HistoryManager.Row> loadInBackground() {
    	// This is run on a background thread, returning the data to use...
    	
    	// Get our data
    	return HistoryManager.get(mContext).getMetadata(mHistoryType,mParent);
    }
    
}
