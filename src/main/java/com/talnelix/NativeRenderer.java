package com.talnelix;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * MySurface's renderer: the engine draws each frame on the GL thread. MySurface sets the touch
 * fields of up to two fingers (touchLock orders those writes before the next frame) and presses
 * keys, which wait here until the next frame hands them to the engine. The renderer owns the
 * camera that feeds the engine: FroyoCamera on the legacy preview view when the fragment made
 * one, else Camera2. The engine drives the camera; pausing closes it and resuming opens it
 * again (FroyoCamera only while the engine has it enabled, Camera2 once the engine has given it
 * the activity).
 */
public class NativeRenderer implements GLSurfaceView.Renderer {
	public final Object touchLock = new Object();
	public boolean f0active = false;
	public boolean f1active = false;
	public int f0touchX = 0;
	public int f0touchY = 0;
	public int f1touchX = 0;
	public int f1touchY = 0;

	/** Typed text not yet handed to the engine; '\b' stands for a backspace. */
	final StringBuilder mKeys = new StringBuilder();

	FroyoCamera mFroyoCamera = null;
	Camera2 mCamera2 = null;

	public NativeRenderer(Activity activity, SurfaceView cameraPreview) {
		if (cameraPreview != null) {
			mFroyoCamera = new FroyoCamera(activity, cameraPreview);
		} else {
			mCamera2 = new Camera2(activity);
		}
	}

	public void keyPress(String s) {
		synchronized (mKeys) {
			mKeys.append(s);
		}
	}

	public void backspacePress() {
		keyPress("\b");
	}

	public void onPause() {
		if (mFroyoCamera != null) {
			mFroyoCamera.closeAll();
		} else {
			mCamera2.close();
		}
	}

	public void onResume() {
		if (mFroyoCamera != null) {
			mFroyoCamera.openIfNecessary();
		} else {
			mCamera2.open();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		String keys;
		synchronized (mKeys) {
			keys = mKeys.toString();
			mKeys.setLength(0);
		}
		synchronized (touchLock) {
			nativeDrawFrame(keys, f0active, f0touchX, f0touchY, f1active, f1touchX, f1touchY);
		}
	}

	private native void nativeSurfaceCreated();
	private native void nativeSurfaceChanged(int width, int height);
	private native void nativeDrawFrame(String keys, boolean f0active, int f0x, int f0y, boolean f1active, int f1x, int f1y);
}
