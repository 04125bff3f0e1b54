/*
 * Launches a SceneGraph fragment configured from intent extras and keeps a splash view visible
 * until the fragment reports that its UI has loaded. onCreate chooses the module to run and packs
 * the display options into mArgs. onPostResume later adds the fragment with both. The fragment
 * calls back onUILoaded, which hides the splash after a short delay on the main thread. mInited
 * links onCreate and onPostResume, so the fragment is added only on a fresh start.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talnelix.module.Module.LaunchMethod;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

public class SceneGraphActivity extends FragmentActivity
		implements SceneGraph.OnUILoaded
{
	/**
	 * Intent extra keys callers use to choose the module and the display options passed on to the
	 * fragment.
	 */
	public static final String EXTRA_AGE_GATE = "agegate";
	public static final String EXTRA_BAR_COLOR = "barcolor";
	public static final String EXTRA_HOST_APP_DATA = "hostappdata";
	public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";
	public static final String EXTRA_PACKAGES_DIRECTORY = "packagesdirectory";
	public static final String EXTRA_PACKAGE_NAME = "packagename";
	public static final String EXTRA_SHOW_AR_WARNING = "showarwarning";
	public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";
	
	public static final String EXTRA_SHOW_FULL_SCREEN = "showfullscreen";
	public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
	public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";

	/**
	 * Filled in onCreate and handed to the fragment in onPostResume.
	 */
	private Bundle mArgs = null;
	private com.talnelix.module.Module mModule = null;
	private int mSplashContainerId = 0;
	private int mFragmentContainerId = 0;
	/**
	 * True once the fragment has been added, or when state is being restored.
	 */
	private boolean mInited = false;
	
	private void hideSplash()
	{
		View view = findViewById(mSplashContainerId);
		// The splash container may be missing from the layout, so a null view is skipped.
		if ( view != null ) view.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// When restoring saved state, the fragment manager restores the existing fragment, so
		// onPostResume must not add another.
		mInited = savedInstanceState != null;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String packageName = getPackageName();
		Resources resources = getResources();

		setContentView(resources.getIdentifier("eractivity", "layout", packageName));
		mFragmentContainerId = resources.getIdentifier("erFragmentContainer", "id", packageName);
		mSplashContainerId = resources.getIdentifier("erSplashContainer", "id", packageName);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Defaults used for absent extras: history and favorite buttons on, everything else off.
		boolean ageGate = false;
		boolean showARWarning = false;
		boolean showFullScreen = false;
		boolean showHistoryButton = true;
		boolean showFavoriteButton = true;
		boolean showRescanButton = false;
		int barColor = Color.rgb(2, 107, 184);
		String hostAppData = "";

		if ( bundle != null )
		{
			String launchPackageName = null;
			String packagesDirectory = null;
			String deepLink = null;
			
			// Launch precedence: a package name wins over a deep link. With neither present, an
			// empty deep link is used. packagesDirectory is null if its extra is absent.
			if ( bundle.containsKey(EXTRA_PACKAGE_NAME) )
			{
				launchPackageName = bundle.getString(EXTRA_PACKAGE_NAME);
				packagesDirectory = bundle.getString(EXTRA_PACKAGES_DIRECTORY);
				mModule = new Standard(launchPackageName, packagesDirectory);
			}
			else if ( bundle.containsKey(EXTRA_LAUNCH_DEEP_LINK) )
			{
				deepLink = bundle.getString(EXTRA_LAUNCH_DEEP_LINK);
				mModule = new Zapcode(deepLink, LaunchMethod.ExternalLink);
			}
			else
			{
				deepLink = "";
				mModule = new Zapcode(deepLink, LaunchMethod.ExternalLink);
			}

			// Each getter returns the default above when its extra is absent.
			barColor = intent.getIntExtra(EXTRA_BAR_COLOR, barColor);

			showHistoryButton = intent.getBooleanExtra(EXTRA_SHOW_HISTORY_BUTTON, showHistoryButton);
			showFavoriteButton = intent.getBooleanExtra(EXTRA_SHOW_FAVORITE_BUTTON, showFavoriteButton);
			showRescanButton = intent.getBooleanExtra(EXTRA_SHOW_RESCAN_BUTTON, showRescanButton);
			showFullScreen = intent.getBooleanExtra(EXTRA_SHOW_FULL_SCREEN, showFullScreen);
			showARWarning = intent.getBooleanExtra(EXTRA_SHOW_AR_WARNING, showARWarning);
			ageGate = intent.getBooleanExtra(EXTRA_AGE_GATE, ageGate);

			// hostAppData stays empty unless the extra is present.
			if ( bundle.containsKey(EXTRA_HOST_APP_DATA) )
			{
				hostAppData = intent.getStringExtra(EXTRA_HOST_APP_DATA);
			}
		}
		else
		{
			// No extras at all behaves like the no-key branch: a deep-link module with an empty
			// link.
			String deepLink = "";
			mModule = new Zapcode(deepLink, LaunchMethod.ExternalLink);
		}

		// All eight options are always written, so the fragment gets explicit defaults for any
		// missing extra.
		mArgs = new Bundle();
		mArgs.putBoolean(SceneGraph.ARGUMENT_SHOW_HISTORY_BUTTON, showHistoryButton);
		mArgs.putBoolean(SceneGraph.ARGUMENT_SHOW_FAVORITE_BUTTON, showFavoriteButton);
		mArgs.putBoolean(SceneGraph.ARGUMENT_SHOW_RESCAN_BUTTON, showRescanButton);
		mArgs.putBoolean(SceneGraph.ARGUMENT_SHOW_FULL_SCREEN, showFullScreen);
		mArgs.putBoolean(SceneGraph.ARGUMENT_AGE_GATE, ageGate);
		mArgs.putBoolean(SceneGraph.ARGUMENT_SHOW_AR_WARNING, showARWarning);
		mArgs.putInt(SceneGraph.ARGUMENT_DEFAULT_BAR_COLOR, barColor);
		mArgs.putString(SceneGraph.ARGUMENT_HOST_APP_DATA, hostAppData);
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		// Runs once per fresh start, after resume, so the fragment transaction commits while the
		// activity is resumed.
		if ( !mInited )
		{
			mInited = true;

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			SceneGraph fragment = new SceneGraph();
			// Listener, arguments and module are all set before the commit so the fragment has
			// them when it starts.
			fragment.setOnUILoadedTarget(this);
			fragment.setArguments(mArgs);
			fragment.setModule(mModule);
			ft.replace(mFragmentContainerId, fragment);
			ft.commit();
		}
	}

	@Override
	public void onUILoaded()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				hideSplash();
			}
		};
		
		// Posting to the main looper runs hideSplash on the UI thread whatever thread calls back,
		// after 200 ms.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, 200);
	}
}
