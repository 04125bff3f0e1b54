/*
 * Runs the Android camera preview inside an activity's SurfaceView and passes each NV21 preview
 * frame to native code, along with a mirror flag and a rotation. The surface callbacks drive the
 * lifecycle: surfaceCreated opens the camera, surfaceChanged configures it and starts the preview,
 * and surfaceDestroyed releases it. enable and useFrontCamera post updateSession to the UI thread,
 * which closes the session and rebuilds it. Focus uses a continuous mode where the camera has one,
 * or else an autoFocus call repeated every 1500 ms while mIntensiveFocus stays set. Open or setup
 * failures show a dialog that offers to email support and then finishes the activity.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public class FroyoCamera implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {

	private Activity mActivity;
	/**
	 * Number of preview buffers in rotation; onPreviewFrame hands each one back so the camera
	 * always has one to fill.
	 */
	private static final int BUFFER_NUM = 2;
	private Camera mCamera = null;
	private Camera.Parameters mParameters = null;
	/**
	 * Sized in startPreview as width times height times NV21 bits per pixel over 8, so 640x480
	 * gives 460800 bytes per buffer.
	 */
	byte[][] mBuffer;
	SurfaceView mCameraPreview;
	boolean mSurfaceCreated = false;
	/**
	 * Holds a CAMERA_FACING constant, set by useFrontCamera and passed to Camera.open as the
	 * camera id.
	 */
	int mCurrentCamera = 0;
	int mCurrentCameraRotation = 0;
	int mMeteringAreas = 0;
	boolean mCanFocus = false;
	/**
	 * Stops a second autoFocus call while one is pending; onAutoFocus and close clear it.
	 */
	boolean mIsFocussing = false;
	boolean mCanPictureFocus = false;
	boolean mCanVideoFocus = false;
	/**
	 * Keeps the onAutoFocus retry loop going; close clears it, as does a video-focus request on a
	 * camera without continuous video focus.
	 */
	boolean mIntensiveFocus = false;
	boolean mFlashSupported = false;
	boolean mFlashOn = false;

	/**
	 * Requested state, set only by enable; updateSession reopens the camera only while it is true.
	 */
	boolean mEnabled = false;

	public FroyoCamera(Activity activity, SurfaceView cameraPreview) {
		mActivity = activity;
		mCameraPreview = cameraPreview;
		// Newer releases ignore this deprecated call, but older ones need push buffers for a
		// camera preview surface.
		mCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCameraPreview.getHolder().addCallback(this);
	}

	@SuppressLint("NewApi")
	private void startPreview() {
		try {
			mParameters = mCamera.getParameters();
			List<Camera.Size> supportedPreviewSizes = mParameters.getSupportedPreviewSizes();
			// Camera.Size compares width and height, so contains finds a supported size that
			// matches.
			boolean supports640x480 = supportedPreviewSizes
					.contains(mCamera.new Size(640, 480));
			int minFps = 30;
			int maxFps = 30;
			mMeteringAreas = mParameters.getMaxNumMeteringAreas();
			// use the larger size unless only the smaller one is available
			if (!supportedPreviewSizes.contains(mCamera.new Size(320, 240))
			|| supports640x480) {
				mParameters.setPreviewSize(640, 480);
				// The native side learns the frame size before any frame reaches processData.
				setCameraDimensions(640, 480);
				// NV21 uses 12 bits per pixel: 640*480*12/8 = 460800 bytes, and for 320x240 it is
				// 115200.
				mBuffer = new byte[BUFFER_NUM][640 * 480 * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
			} else {
				mParameters.setPreviewSize(320, 240);
				setCameraDimensions(320, 240);
				mBuffer = new byte[BUFFER_NUM][320 * 240 * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
			}
			List<String> sceneModes = mParameters.getSupportedSceneModes();
			if (sceneModes != null) {
				String mode = "";
				// Every mode is checked and a later match overwrites an earlier one, so whichever
				// of action or sports comes last in the list wins.
				for (int i = 0; i < sceneModes.size(); i++) {
					if (sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_ACTION)) {
						mode = Camera.Parameters.SCENE_MODE_ACTION;
					} else if (sceneModes.get(i).equals(Camera.Parameters.SCENE_MODE_SPORTS)) {
						mode = Camera.Parameters.SCENE_MODE_SPORTS;
					}
				}
				if (mode.length() > 0) {
					mParameters.setSceneMode(mode);
				} else {
					mParameters.getMaxExposureCompensation();
					mParameters.getMinExposureCompensation();
				}
			} else {
				mParameters.getMaxExposureCompensation();
				mParameters.getMinExposureCompensation();
			}

			List<String> flashModes = mParameters.getSupportedFlashModes();
			if (flashModes != null) {
				// The torch result is recorded for supportsTorch and setTorchActive; the flash
				// itself starts off.
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					mFlashSupported = true;
				}
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
			}
			// Matches only a model string that is exactly equal.
			if (android.os.Build.MODEL.compareTo("Nexus 4") == 0) {
				mParameters.setRecordingHint(true);
			}

			List<int[]> supportedPreviewFpsRange = mParameters.getSupportedPreviewFpsRange();
			// Takes the last range in the list; an empty list throws, and the catch block shows
			// the dialog.
			int i = supportedPreviewFpsRange.size()-1;

			minFps = supportedPreviewFpsRange.get(i)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
			maxFps = supportedPreviewFpsRange.get(i)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];

			mParameters.setPreviewFpsRange(minFps, maxFps);

			// Parameters are applied before the buffers are queued and before the preview starts.
			mCamera.setParameters(mParameters);
			for (int j = 0; j < mBuffer.length; j++) {
				mCamera.addCallbackBuffer(mBuffer[j]);
			}
			// With this callback, frames arrive only in queued buffers, so a buffer that is not
			// returned stops frames once both are used.
			mCamera.setPreviewCallbackWithBuffer(this);
			mCamera.startPreview();

			// Look to supported focus modes to see which kinds of focus can be used
			List<String> supportedFocusModes = mParameters.getSupportedFocusModes();
			mCanFocus = false;
			mCanPictureFocus = false;
			mCanVideoFocus = false;
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				mCanPictureFocus = true;
			}
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				mCanVideoFocus = true;
			}
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				mCanFocus = true;
			}
			mIsFocussing = false;
			// Focus setup comes after startPreview because autoFocus is valid only while the
			// preview runs.
			doFocusIntensive(true);
		} catch (Exception e) {
			// Any failure in setup shows this dialog; Email Support sends the OS release,
			// manufacturer, model and the error text, and both buttons finish the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Unsupported Camera");
			builder.setMessage("It looks like we can't access the camera :-( It would be great if you could email support and tell us the make and model of your device.");
			builder.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
					String extra = "My device is: " + android.os.Build.VERSION.RELEASE + "; "
							+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n\n";
					String errText = e.getLocalizedMessage();
					if (errText != null) {
						extra += "The error was:\n" + errText;
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Unsupported Camera");
					mActivity.startActivity(emailIntent);
					mActivity.finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			});
			builder.show();
		}
	}

	private native void setCameraDimensions(int width, int height);

	@SuppressLint("NewApi")
	void open() {
		try {
			// Before surfaceCreated only the visibility changes, and a camera that is already open
			// is kept rather than reopened.
			if (mSurfaceCreated) {
				if (mCamera == null) {
					mCamera = Camera.open(mCurrentCamera);
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(mCurrentCamera, cameraInfo);

					int screenOrientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
					int degrees = 0;
					switch (screenOrientation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}
					// Example: at ROTATION_90 this gives degrees = (90 + 90) % 360 = 180.
					degrees = (degrees + 90) % 360;
					int cameraRotation = cameraInfo.orientation;
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// A front camera's mounting angle is mirrored; an orientation of 270
						// becomes 90.
						cameraRotation = (360 - cameraRotation) % 360;
					}
					// Example: a back camera at 90 with the screen at ROTATION_0 gives degrees 90
					// and (90 - 90 + 360) % 360 = 0, and a front camera at 270 gives 90 after
					// mirroring, which is also 0.
					mCurrentCameraRotation = (cameraRotation - degrees + 360) % 360;
					Log.i("ASG", "Screen rotation: " + degrees + ", Camera orientation raw: " + cameraInfo.orientation
						+ ", Camera orientation with mirror: " + cameraRotation + ", Computed rotation: "
						+ mCurrentCameraRotation);

					// One of these 2 must be selected
					if ((mCurrentCameraRotation != 0) && (mCurrentCameraRotation != 180)) {
						Log.e("ASG", "Unexpected camera rotation of " + mCurrentCameraRotation + ", should be 0 or 180");
					}

					try {
						// An IOException is only printed, and the camera stays open with no
						// display attached.
						mCamera.setPreviewDisplay(mCameraPreview.getHolder());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			mCameraPreview.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// Open failures, such as a missing permission or a camera held elsewhere, show this
			// dialog with the same email and finish flow.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Unable to Open Camera");
			builder.setMessage("It looks like we can't access the camera :-( Please check that this app has camera permission, then restart your device. If you still see this message it would be great if you could email support and tell us the make and model of your device.");
			builder.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
					String extra = "My device is: " + android.os.Build.VERSION.RELEASE + "; "
							+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n\n";
					String errText = e.getLocalizedMessage();
					if (errText != null) {
						extra += "The error was:\n" + errText;
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Unsupported Camera");
					mActivity.startActivity(emailIntent);
					mActivity.finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			});
			builder.show();
		}
	}

	private native void processData(byte[] data, boolean isMirrored, int rotation);

	void close() {
		// Cleared first so that any pending retry in onAutoFocus does nothing. close can be called
		// again with no camera open.
		mIntensiveFocus = false;
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mIsFocussing = false;
		// A null here makes setTorchActive return until startPreview fetches the parameters again.
		mParameters = null;
		mCameraPreview.setVisibility(View.INVISIBLE);
	}

	void openIfNecessary() {
		// The native side is opened before the camera session is rebuilt, and closeAll closes it
		// before the camera.
		nativeOpen();
		updateSession();
	}

	void closeAll() {
		nativeClose();
		close();
	}

	@SuppressLint("InlinedApi")
	public void doFocusIntensive(boolean intensityLimited)
	{
		// Does nothing without an open camera, and expects mParameters to have been set by
		// startPreview.
		if (mCamera == null) {
			return;
		}
		// True asks for continuous picture focus or, failing that, the repeating autoFocus loop;
		// false asks for continuous video focus or ends the loop.
		if (intensityLimited) {
			if (mCanPictureFocus) {
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(mParameters);
			} else if (mCanFocus) {
				mIntensiveFocus = true;
				// A pending autoFocus call is not doubled; onAutoFocus keeps the loop running
				// instead.
				if (!mIsFocussing) {
					mIsFocussing = true;
					mCamera.autoFocus(this);
				}
			}
		} else {
			if (mCanVideoFocus) {
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(mParameters);
			} else {
				// no continuous video focus available, so stop repeated auto-focusing
				mIntensiveFocus = false;
			}
		}
	}

	public void setCameraPointOfInterest(float x, float y) {
		
	}

	public void setTorchActive(boolean active) {
		if (mCamera == null) {
			return;
		}

		if (!mFlashSupported) {
			return;
		}

		if (mParameters == null) {
			return;
		}

		if (active) {
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		mCamera.setParameters(mParameters);
	}

	@SuppressLint("NewApi")
	public boolean supportsFrontCamera() {
		// Having more than one camera is taken to mean a front camera is present.
		return Camera.getNumberOfCameras() > 1;
	}

	public boolean supportsTorch() {
		return mFlashSupported;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each surface change reconfigures the camera and restarts the preview, relying on
		// surfaceCreated having opened it.
		startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		close();
	}

	/**
	 * Always releases the camera first, so a camera switch or a disable takes effect; it reopens
	 * only when enabled, and restarts the preview when the surface already exists, since no
	 * surfaceChanged follows then.
	 */
	public void updateSession() {
		// useFrontCamera sets the new id before this call, and the next open uses it.
		close();
		if (mEnabled) {
			open();
			if (mCamera != null) {
				// Restarts here because a surface that already exists sends no new surfaceChanged.
				startPreview();
			}
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		mIsFocussing = false;
		if (mIntensiveFocus)
		{
			// hasn't been disabled since we last started focusing, so keep going
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(
					new Runnable() {
						public void run()
						{
							// Checked again because close or a video-focus request may have run
							// during the 1500 ms delay.
							if (mIntensiveFocus)
							{
								// hasn't been disabled, so keep going
								mIsFocussing = true;
								mCamera.autoFocus(FroyoCamera.this);
							}
						} },
			1500 /*ms*/ );
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames from a camera other than the current one are skipped, but their buffer is still
		// re-queued.
		if (camera == mCamera) {
			// The front camera is detected by comparing the id with the front-facing constant.
			processData(data, mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT, mCurrentCameraRotation);
		}
		// Re-queues the buffer; without this, frames stop after the two buffers are used.
		camera.addCallbackBuffer(data);
	}

	public void enable(boolean enabled) {
		// Repeating the current state does nothing; a change is applied on the UI thread.
		if (mEnabled != enabled) {
			mEnabled = enabled;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateSession();
				}
			});
		}
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	private native void nativeClose();
	private native void nativeOpen();

	public void useFrontCamera(final boolean useFront) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!supportsFrontCamera()) {
					return;
				}
				int newCamera = (useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT
						: Camera.CameraInfo.CAMERA_FACING_BACK);

				// Choosing the camera already in use leaves the session running.
				if (newCamera != mCurrentCamera) {
					mCurrentCamera = newCamera;
					updateSession();
				}
			}
		});

	}

    public boolean isFrontCamera() {
        return mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
