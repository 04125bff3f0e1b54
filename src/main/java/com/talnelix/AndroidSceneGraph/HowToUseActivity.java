/*
 * Shows a pager of three instruction pages whose adapter builds each page as a tappable image. The
 * activity is the click listener for every page. Tapping a page moves to the next one, and tapping
 * the last page closes the activity.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

public class HowToUseActivity extends Activity implements View.OnClickListener
{
	private HowToUseAdapter mAdapter = null;
	private ViewPager mPager = null;

	@Override
	public void onClick(View view)
	{
		// The adapter tags each page button with its position, 0 to 2.
		int tag = (Integer) view.getTag();
		
		// Position 2 is the last of the adapter's three pages, so a tap there ends the
		// walkthrough. Otherwise a tap on page 0 smoothly scrolls to page 1.
		if ( tag == 2 )
		{
			finish();
		}
		else
		{
			mPager.setCurrentItem(tag + 1, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String packageName = getPackageName();
		Resources resources = getResources();

		setContentView(resources.getIdentifier("erhowtoview", "layout", packageName));
		
		// The activity acts as both the click listener and the Activity used to resolve the page
		// drawables.
		mAdapter = new HowToUseAdapter(this, this);
		mPager = (ViewPager) findViewById(resources.getIdentifier("erHowToViewPager", "id", packageName));
		mPager.setAdapter(mAdapter);
	}
}
