package com.talnelix.module;

/**
 * A deep link, launched the given way. An empty link opens the scanner.
 */
public class Zapcode extends Module {
	private String mDeepLink;
	private LaunchMethod mLaunchMethod;

	public Zapcode(String deepLink, LaunchMethod launchMethod) {
		mDeepLink = deepLink;
		mLaunchMethod = launchMethod;
	}

	@Override
	public void create() {
		nativeCreate(mDeepLink, mLaunchMethod.toInt());
	}

	private native void nativeCreate(String deepLink, int launchMethod);
}
