/*
 * Hosts fragments inside a layout whose resources are looked up by name at runtime, under a custom
 * action bar whose left button acts as a back button. onCreate calls loadLayout, which resolves
 * the fragment container id and the bar views, then tints the bar from an intent extra.
 * moveToFragment and replaceFragment both swap the fragment in that container, so loadLayout must
 * have run first. Only moveToFragment records a back-stack entry, and onClick pops those entries
 * until none remain, then finishes the activity as cancelled.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Intent extra key for an int color that overrides the default action bar color.
	 */
	public static final String EXTRA_BAR_COLOR = "barcolor";

	private TextView mTitle = null;
	private RelativeLayout mActionBar = null;
	private ImageButton mLeftButton = null;
	/**
	 * Container id set by loadLayout; getIdentifier returns 0 when the name is not found.
	 */
	private int mFragmentLayoutId = 0;
	
	protected void loadLayout()
	{
		String packageName = getPackageName();
		Resources resources = getResources();

		setContentView(resources.getIdentifier("erbaseactivity", "layout", packageName));

		mFragmentLayoutId = resources.getIdentifier("erBaseActivityFragment", "id", packageName);
		mTitle = (TextView) findViewById(resources.getIdentifier("erBaseActivityTitle", "id", packageName));
		mActionBar = (RelativeLayout) findViewById(resources.getIdentifier("erActionBar", "id", packageName));
		mLeftButton = (ImageButton) findViewById(resources.getIdentifier("erLeftButton", "id", packageName));

		// findViewById returns null if the layout lacks the view, so the listener is attached only
		// when the button exists.
		if ( mLeftButton != null ) mLeftButton.setOnClickListener(this);
	}
	
	protected void moveToFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// The back-stack entry is what lets onClick pop back to the fragment shown before this
		// one.
		transaction.addToBackStack(null);
		transaction.replace(mFragmentLayoutId, fragment);
		transaction.commit();
	}
	
	@Override
	public void onClick(View view)
	{
		FragmentManager manager = getSupportFragmentManager();

		// With nothing left to pop, the back button closes the activity and reports
		// RESULT_CANCELED to the caller.
		if ( manager.getBackStackEntryCount() == 0 )
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			manager.popBackStack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before loadLayout, because Android rejects window features requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		loadLayout();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Default bar color, used when the intent has no extras or no bar color extra.
		int color = Color.rgb(2, 107, 184);
		
		if ( bundle != null )
		{
			if ( bundle.containsKey(EXTRA_BAR_COLOR) )
			{
				color = bundle.getInt(EXTRA_BAR_COLOR, color);
			}
		}
		
		if ( mActionBar != null )
		{
			mActionBar.setBackgroundColor(color);
		}
	}
	
	/**
	 * Unlike moveToFragment, adds no back-stack entry, so the back button cannot return to the
	 * fragment being replaced.
	 */
	protected void replaceFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(mFragmentLayoutId, fragment);
		transaction.commit();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Also forwards the title to the framework, so the window title updates even when the
		// layout has no title view.
		if ( mTitle != null )
		{
			mTitle.setText(title);
		}
		super.setTitle(title);
	}
}
