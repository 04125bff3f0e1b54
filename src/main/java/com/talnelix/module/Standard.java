package com.talnelix.module;

/**
 * A named package, opened from the given packages directory (null for the default one).
 */
public class Standard extends Module {
	private String mPackageName;
	private String mPackagesDirectory;

	public Standard(String packageName, String packagesDirectory) {
		mPackageName = packageName;
		mPackagesDirectory = packagesDirectory;
	}

	@Override
	public void create() {
		nativeCreate(mPackageName, mPackagesDirectory);
	}

	private native void nativeCreate(String packageName, String packagesDirectory);
}
