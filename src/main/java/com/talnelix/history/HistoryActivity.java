/*
 * Hosts the history browser: it opens on a HistoryFragment and moves to a HistoryListFragment for
 * each group the user picks. When a leaf is picked, it returns that link and its type to the
 * caller as an OK result and closes.
 */
package com.talnelix.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnelix.AndroidSceneGraph.BaseActivity;

public class HistoryActivity extends BaseActivity implements HistoryListFragment.OnHistoryEntrySelected {

	@Override
	public void historyGroupSelected(HistoryManager.HistoryType type, String parent, String parentTitle) {
		// Transition to a history list fragment for this group
		HistoryListFragment fragment = HistoryListFragment.construct(type, parent, parentTitle);
		moveToFragment(fragment);
	}
	
	@Override
	public void historyLeafSelected(HistoryManager.HistoryType type, String link) {
		// Hand the selected deep link back to the calling activity
        Intent resultIntent = new Intent();
        // The caller reads the type as its int form from toInt, under "launchDeepLinkMethod", and
        // the link under "launchDeepLink".
        resultIntent.putExtra("launchDeepLinkMethod", HistoryManager.HistoryType.toInt(type));
        resultIntent.putExtra("launchDeepLink", link);
        setResult(Activity.RESULT_OK,resultIntent);
        finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HistoryFragment fragment = new HistoryFragment();
		replaceFragment(fragment);
	}
}
