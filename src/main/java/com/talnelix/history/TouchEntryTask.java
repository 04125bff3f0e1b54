package com.talnelix.history;

import android.os.AsyncTask;

/**
 * Records a visit in the background: stores the entry, or refreshes its link and date.
 */
public class TouchEntryTask extends AsyncTask<TouchEntryParam, Void, Void> {
	@Override
	protected Void doInBackground(TouchEntryParam... params) {
		if (params.length == 0) {
			return null;
		}

		TouchEntryParam param = params[0];
		HistoryManager.get(param.context).touchEntry(param.mdUrl, param.zapUrl, param.historyType, param.date);
		return null;
	}
}
