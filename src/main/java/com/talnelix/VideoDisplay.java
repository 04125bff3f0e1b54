/*
 * Plays a video full screen and closes itself when playback completes, taking the address from the
 * launching intent's string extra. onCreate finds its layout and two views by resource name at run
 * time, registers this activity as the prepared and completion listener, and starts playback.
 * onPrepared then hides the progress bar, and onResume restarts playback.
 */
package com.talnelix;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoDisplay extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	/**
	 * Intent extra key; its string value is parsed as a URI and played.
	 */
	public static final String BUNDLE_VIDEO_URL = "videourl";
	private VideoView mVideoView = null;
	private ProgressBar mVideoProgress = null;
	private int mVideoViewId = 0;
	private int mVideoProgressId = 0;

	@Override
	public void onCompletion(MediaPlayer player) {
		// Reaching the end of the video closes the activity.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("ASG","Config Changed");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		final String videoUrl = this.getIntent().getStringExtra(BUNDLE_VIDEO_URL);
		
		final String pkg = this.getPackageName();
		final Resources res = this.getResources();
		
		// Names are resolved at run time, so the running package must contain this layout and both
		// ids under exactly these names; getIdentifier returns 0 for a missing name.
		final int layoutId = res.getIdentifier("ervideoview", "layout", pkg);
		this.setContentView(layoutId);
		mVideoViewId = res.getIdentifier("erVideoView", "id", pkg);
		mVideoProgressId = res.getIdentifier("erVideoProgress", "id", pkg);
		
		mVideoView = (VideoView) this.findViewById(mVideoViewId);
		mVideoProgress = (ProgressBar) this.findViewById(mVideoProgressId);
		
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setBackgroundColor(0x00000000);
		mVideoView.setVideoURI(Uri.parse(videoUrl));
		MediaController controller = new MediaController(this);
		mVideoView.setMediaController(controller);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		Log.e("ASG","Prepared");
		mVideoView.setVisibility(View.VISIBLE);
		mVideoProgress.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first, which follows the start already issued in
		// onCreate.
		mVideoView.start();
	}
}
