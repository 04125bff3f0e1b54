package com.talnelix.history;

import android.content.Context;

import java.util.Date;

/**
 * What TouchEntryTask and the favourite tasks act on: one entry of one type, at a date.
 */
public class TouchEntryParam {
	public final Context context;
	public final String mdUrl;
	public final String zapUrl;
	public final HistoryManager.HistoryType historyType;
	public final Date date;

	public TouchEntryParam(Context context, String mdUrl, String zapUrl, HistoryManager.HistoryType historyType, Date date) {
		this.context = context;
		this.mdUrl = mdUrl;
		this.zapUrl = zapUrl;
		this.historyType = historyType;
		this.date = date;
	}
}
