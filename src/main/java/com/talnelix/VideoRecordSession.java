/*
 * Records rendered scene-graph frames into an MP4 file by redirecting rendering to an EGL window
 * surface backed by a video encoder, optionally with microphone audio. The constructor sizes the
 * video, names the file, reports it to native code and picks an EGL config matching the current
 * context. It then either starts at once or waits for audio permission, which checkIfPrepared
 * later completes. Each frame is bracketed by startFrameRender, which switches the current context
 * to the encoder surface, and endFrameRender, which swaps and restores the screen surface. Every
 * state change goes through updateStatus, which mirrors it to the native object at mNativePtr.
 */
package com.talnelix;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.encoder.MediaAudioEncoder;
import com.talnelix.encoder.MediaEncoder;
import com.talnelix.encoder.MediaMuxerWrapper;
import com.talnelix.encoder.MediaVideoEncoder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class VideoRecordSession
	implements MediaEncoder.MediaEncoderListener
{
	public static final int FLAG_RECORDABLE = 0x01;
	
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;
	
	/**
	 * mState starts at STATUS_IDLE (0) and only updateStatus changes it.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_PREPARING = 1;
	public static final int STATUS_RECORDING = 2;
	public static final int STATUS_STOPPED = 3;
	public static final int STATUS_FINISHED = 4;
	public static final int STATUS_ERROR = 5;
	
	private MediaMuxerWrapper mMuxer = null;
	private MediaVideoEncoder mVideoEncoder = null;
	private MediaAudioEncoder mAudioEncoder = null;
	
	private EGLSurface mEGLSurface = null;
	private EGLDisplay mEGLDisplay = null;
	private EGLConfig mEGLConfig = null;
	/**
	 * Screen draw surface saved by startFrameRender so endFrameRender can make it current again.
	 */
	private EGLSurface mEGLMainSurface = null;
	
	private long mNativePtr;
	private SceneGraph mSceneGraph = null;
	private int mState = 0;
	private File mOutputFile = null;
	private String mFilename = "";
	/**
	 * Always replaced by the constructor before it can return.
	 */
	private int mWidth = 2;
	private int mHeight = 2;
	private boolean mCaptureAudio = true;
	
	public VideoRecordSession(long nativePtr, SceneGraph graph, int width, int height, boolean captureAudio) {
		mNativePtr = nativePtr;
		mSceneGraph = graph;
		
		// Scale the shorter side to 720 and round the longer side down to a multiple of 16
		int maxSize = 720;
		// Example: 2340x1080 gives 2340*720/1080 = 1560, then 1560/16 = 97, so 97*16 = 1552 by
		// 720; equal sides take the else branch and give 720x720.
		if (width > height) {
			width = (int)(width * (double) maxSize / (float) height);
			height = maxSize;
			width = (width / 16) * 16;
		} else {
			height = (int)(height * (double) maxSize / (float) width);
			width = maxSize;
			height = (height / 16) * 16;
		}
		
		mWidth = width;
		mHeight = height;
		mCaptureAudio = captureAudio;
		Log.e("ASG","Going for record " + Integer.toString(width) + " x " + Integer.toString(height));
		
		// The millisecond field keeps recordings started within the same second apart.
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd-hhmmss-SSS");
		final Context activity = graph.getActivity();
		final File basePath = activity.getFilesDir();
		// Returning here leaves the state idle and no output file set, so cleanUp deletes nothing.
		if (basePath == null) {
			return;
		}
		
		final ApplicationInfo info = activity.getApplicationInfo();
		String appLabel;
		// A zero labelRes means the label is held as plain text rather than a string resource; with
		// neither, the name starts with no label.
		if (info.labelRes == 0) {
			appLabel = (info.nonLocalizedLabel != null) ? info.nonLocalizedLabel.toString() : "";
		} else {
			appLabel = activity.getString(info.labelRes);
		}
			
		// Strips every run of non-word characters, so a label "My App!" becomes "MyApp".
		final String sanitizedLabel = appLabel.replaceAll("\\W+","");
		final File snapshotDir = new File(basePath,"er_snapshots");
		snapshotDir.mkdirs();
		mFilename = snapshotDir.getAbsoluteFile() + "/" + sanitizedLabel + "-Recording-" + df.format(new Date()) + ".mp4";
		
		// Native code gets the path before EGL setup, so it has it even if config selection then
		// fails.
		setFilename(mNativePtr, mFilename);
		mEGLDisplay = EGL14.eglGetCurrentDisplay();
		// getConfig reads mEGLDisplay, so the display must be fetched first, on the thread whose
		// GL context is current.
		mEGLConfig = getConfig();
		if (mEGLConfig == null) {
			updateStatus(STATUS_ERROR);
			return;
		}
		
		mOutputFile = new File(mFilename);
		updateStatus(STATUS_PREPARING);
		
		// With audio wanted but not granted, the session stays PREPARING until checkIfPrepared is
		// called once the request is done; otherwise recording starts now.
		if ((mCaptureAudio) && (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
			mSceneGraph.requestAudioPermission();
		} else {
			start();
		}
	}
	
	/**
	 * eglGetError returns and resets this thread's last error, so any pending error marks the
	 * session as failed.
	 */
	private void checkEglError(final String op) {
		int error = 0;
		if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			Log.e("ASG", op + ": EGL error: 0x" + Integer.toHexString(error));
			updateStatus(STATUS_ERROR);
		}
	}
	
	/**
	 * Chooses in two rounds. First it asks for the config whose ID matches the current context's,
	 * then turns that config's colour, depth and stencil sizes into a fresh attribute list. If
	 * that lookup fails, it falls back to 8-bit RGBA with 24-bit depth and 8-bit stencil. A second
	 * choose call requires ES 2 rendering, and null is returned when that call reports failure.
	 */
	private EGLConfig getConfig() {
		final EGLContext activeGlContext = EGL14.eglGetCurrentContext(); 
		// Index 1 is filled below with the current context's config ID.
		int[] requestedAttributes = { EGL14.EGL_CONFIG_ID, 0x00, EGL14.EGL_NONE };
		
		int activeConfigIdValue[] = new int[1];
		EGL14.eglQueryContext(mEGLDisplay,activeGlContext,EGL14.EGL_CONFIG_ID,activeConfigIdValue,0);
		requestedAttributes[1] = activeConfigIdValue[0];
		
		EGLConfig chosenConfig[] = new EGLConfig[1];
		int chosenConfigCount[] = new int[1];
		int[] attributes = null;
		boolean configResult = EGL14.eglChooseConfig(
				mEGLDisplay,
				requestedAttributes,
				0,
				chosenConfig,
				0,
				1,
				chosenConfigCount,
				0
			);
		
		if ((!configResult) || (chosenConfigCount[0] == 0)) {
			Log.e("ASG","GUESSING VALID EGL CONFIG FOR SURFACE");
			attributes = new int[] {
				EGL14.EGL_RED_SIZE, 8, 
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, 24,
				EGL14.EGL_STENCIL_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE };
		} else {
			Log.e("ASG","CONVERTING NEW CONFIG");
			// Sizes of 1 are overwritten by the matched config's values; EGL treats sizes as
			// minimums, so the result is at least as deep as the screen's config.
			attributes = new int[] {
				EGL14.EGL_RED_SIZE, 1,
				EGL14.EGL_GREEN_SIZE, 1,
				EGL14.EGL_BLUE_SIZE, 1,
				EGL14.EGL_ALPHA_SIZE, 1,
				EGL14.EGL_DEPTH_SIZE, 1,
				EGL14.EGL_STENCIL_SIZE, 1,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE };
			
			// Each query writes into the value slot of its attribute pair, odd indices 1 to 11.
			int[] value = new int[1];
			EGL14.eglGetConfigAttrib(mEGLDisplay, chosenConfig[0], EGL14.EGL_RED_SIZE, value, 0);
			attributes[1] = value[0];
			EGL14.eglGetConfigAttrib(mEGLDisplay, chosenConfig[0], EGL14.EGL_GREEN_SIZE, value, 0);
			attributes[3] = value[0];
			EGL14.eglGetConfigAttrib(mEGLDisplay, chosenConfig[0], EGL14.EGL_BLUE_SIZE, value, 0);
			attributes[5] = value[0];
			EGL14.eglGetConfigAttrib(mEGLDisplay, chosenConfig[0], EGL14.EGL_ALPHA_SIZE, value, 0);
			attributes[7] = value[0];
			EGL14.eglGetConfigAttrib(mEGLDisplay, chosenConfig[0], EGL14.EGL_DEPTH_SIZE, value, 0);
			attributes[9] = value[0];
			EGL14.eglGetConfigAttrib(mEGLDisplay, chosenConfig[0], EGL14.EGL_STENCIL_SIZE, value, 0);
			attributes[11] = value[0];
		}
		
		configResult = EGL14.eglChooseConfig(
				mEGLDisplay,
				attributes,
				0,
				chosenConfig,
				0,
				1,
				chosenConfigCount,
				0
			);
		
		if (!configResult) {
			Log.e("ASG", "unable to find appropriate config");
			return null;
		}
		
		return chosenConfig[0];
	}
	
	/**
	 * Finishes a start the constructor deferred for the permission request; it does nothing
	 * outside PREPARING or while the request is pending, so repeated calls are harmless.
	 */
	public void checkIfPrepared() {
		if (mState != STATUS_PREPARING) {
			return;
		}
		
		if (!mSceneGraph.audoPermissionRequestComplete()) {
			return;
		}
		
		start();
	}
	
	public void cleanUp() {
		Log.e("ASG", "GOING FOR CLEANUP");
		// A session still in progress is stopped and its file deleted at exit. Otherwise the file,
		// if the constructor got as far as naming it, is deleted at once; a session that failed
		// after its muxer was made has its muxer and encoder surface stopped first.
		if ((mState == STATUS_PREPARING) || (mState == STATUS_RECORDING)) {
			// stopRecording only acts while RECORDING, so a PREPARING session just has its file
			// scheduled for deletion.
			stopRecording();
			mOutputFile.deleteOnExit();
		} else {
			if ((mState == STATUS_ERROR) && (mMuxer != null)) {
				mMuxer.stopRecording();
				cleanUpSurface();
			}
			if (mOutputFile != null) {
				mOutputFile.delete();
			}
		}
	}
	
	/**
	 * Destroys the encoder's EGL surface, after the muxer has stopped, on both a normal stop and
	 * the cleanup of a failed session.
	 */
	public void cleanUpSurface() {
		Log.e("ASG", "GOING FOR CLEANUP SURFACE");
		try {
			EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
			Log.e("ASG", "Destroyed surface!");
		} catch (Exception e) {
			Log.e("ASG", "Unable to destroy surface!");
		}
	}
	
	/**
	 * Swapping pushes the drawn frame into the encoder's input surface; the screen surface saved
	 * at frame start is then made current with the same context, and a failed switch marks the
	 * session as failed.
	 */
	public void endFrameRender() {
		if (mState != STATUS_RECORDING) {
			return;
		}
		
		EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
		
		final EGLContext activeGlContext = EGL14.eglGetCurrentContext();
		if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLMainSurface, mEGLMainSurface, activeGlContext)) {
			updateStatus(STATUS_ERROR);
		}
	}
	
	public void save() {
		mSceneGraph.getSharingManager().save(mFilename, "video/mp4", -1);
	}
	
	/**
	 * Both take the native handle given to the constructor.
	 */
	public native void setFilename(long nativePtr, String text);
	public native void setStatus(long nativePtr, int status);
	
	public void share(String text, String emailBody, boolean twitterPub, boolean faceLocal, HashMap extras) {
		mSceneGraph.getSharingManager().share(text, emailBody, twitterPub, faceLocal, extras, "video/mp4", mFilename, -1);
	}
	
	/**
	 * Audio is encoded only when it is both wanted and granted at this moment, so a denied request
	 * still records video alone. Any exception or a missing surface sets ERROR and returns before
	 * RECORDING is set.
	 */
	public void start() {
		boolean audioPermissionGranted = mCaptureAudio && 
			(ContextCompat.checkSelfPermission(mSceneGraph.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
		
		try {
			mMuxer = new MediaMuxerWrapper(mFilename);
			mVideoEncoder = new MediaVideoEncoder(mMuxer, this, mWidth, mHeight);
			if (audioPermissionGranted) {
				mAudioEncoder = new MediaAudioEncoder(mMuxer, this);
			}
			
			mMuxer.prepare();
			mMuxer.startRecording();
			
			final int[] surfaceAttributes = { EGL14.EGL_NONE };
			// Wraps the video encoder's input surface with the config chosen by getConfig, so GL
			// draws go straight into the encoder.
			mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, mVideoEncoder.getSurface(), surfaceAttributes, 0);
			checkEglError("eglCreateWindowSurface");
			if ((mEGLSurface == null) || (mEGLSurface.equals(EGL14.EGL_NO_SURFACE))) {
				updateStatus(STATUS_ERROR);
				return;
			}
		} catch (Exception e) {
			updateStatus(STATUS_ERROR);
			Log.e("ASG", "Unable to start video encoder: " + e.toString());
			return;
		}
		
		updateStatus(STATUS_RECORDING);
	}
	
	/**
	 * Fails the session if either encoder reports an error, tells the video encoder a frame is
	 * coming, then redirects the current context to the encoder surface. The viewport is set to
	 * the recording size, which may differ from the screen's.
	 */
	public void startFrameRender() {
		if (mState != STATUS_RECORDING) {
			return;
		}
		
		if ((mVideoEncoder != null) && (mVideoEncoder.isError())) {
			updateStatus(STATUS_ERROR);
			return;
		}
		
		if ((mAudioEncoder != null) && (mAudioEncoder.isError())) {
			updateStatus(STATUS_ERROR);
			return;
		}
		
		mVideoEncoder.frameAvailableSoon();
		
		// Captured on every frame so endFrameRender restores whichever surface was current at that
		// time.
		mEGLMainSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		final EGLContext activeGlContext = EGL14.eglGetCurrentContext();
		
		if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, activeGlContext)) {
			checkEglError("EGLMAKECURRENT");
			updateStatus(STATUS_ERROR);
			return;
		}
		
		GLES20.glViewport(0,0,mWidth,mHeight);
	}
	
	/**
	 * Status becomes FINISHED before the surface is destroyed, so the frame methods stop touching
	 * it.
	 */
	public void stopRecording() {
		if (mState != STATUS_RECORDING) {
			return;
		}
		
		mMuxer.stopRecording();
		updateStatus(STATUS_FINISHED);
		
		cleanUpSurface();
	}
	
	/**
	 * Each change is also sent to the native object.
	 */
	public void updateStatus(int status) {
		mState = status;
		setStatus(mNativePtr, status);
	}
	
	/**
	 * Lifecycle callbacks are ignored; encoder failures are polled through isError in
	 * startFrameRender instead.
	 */
	@Override
	public void onPrepared(MediaEncoder encoder) {
	}
	
	@Override
	public void onStopped(MediaEncoder encoder) {
	}
}
