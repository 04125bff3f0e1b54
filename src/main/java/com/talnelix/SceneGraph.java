package com.talnelix;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Locale;

/**
 * Process-wide static state for the native scene graph. The getters that read mContext need
 * initialize to have run first.
 */
public class SceneGraph {
	private static boolean mHasInitialized = false;
	private static boolean mHasPrepared = false;
    private static Context mContext = null;
    private static String mUserAgent = null;
    private static long mLastUid = 0;

	/**
	 * For example, an elapsedRealtime of 5 ms contributes 5 << 32 = 21,474,836,480 before the
	 * wall-clock millis are added. A call that would not go past the last id, as in the same
	 * millisecond, gets the last id plus one.
	 */
	public static synchronized long generateUid() { // return a useful unique id
		// elapsed time in the upper 32 bits, plus the wall-clock time
		long realTimeHigh = SystemClock.elapsedRealtime() << 32;
		long timeLow = System.currentTimeMillis();
		mLastUid = Math.max(realTimeHigh + timeLow, mLastUid + 1);
		return mLastUid;
	}
	
	public static Context getAppContext() {
		return mContext;
	}


    public static String getPackageVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPackageVersion() {
        try {
            return "" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getSceneGraphApiVersion() {
		return nativeGetSceneGraphApiVersion();
	}

	public static String getSceneGraphApiCommit() {
		return nativeGetSceneGraphApiCommit();
	}

	public static String getUIPackagesDirectory() {
		return mContext.getFilesDir().getAbsolutePath();
	}
	
	public static boolean hasInitialized() {
		return mHasInitialized;
	}

	/**
	 * The first call wins. Later calls are ignored, including their context.
	 */
	public static void initialize(Context context, String zipFileName) {
		if (!mHasInitialized) {
			mHasInitialized = true;
			mContext = context;

			loadLibraries();
			installBasePackages();
		}
	}

    /**
     * Each package is installed in its own try block, so one failure does not stop the rest.
     * Failures for the last two are dropped without logging.
     */
    private static void installBasePackages() {
        try {
            PackageManager.installPackage(mContext, "primitives.mp3", "primitives");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PackageManager.installPackage(mContext, "ui.mp3", "ui");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PackageManager.installPackage(mContext, "js.mp3", "js");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            PackageManager.installPackage(mContext, "preload.mp3", "preload");
        } catch (IOException e) {
        }
        try {
            PackageManager.installPackage(mContext, "contentstorepreload.mp3", "contentstorepreload");
        } catch (IOException e) {
        }
    }

	private static void loadLibraries() {
		// The shared C++ runtime is loaded first, as the NDK requires for libraries built against
		// it.
		System.loadLibrary("c++_shared");
        System.loadLibrary("arcore_sdk_c");
		System.loadLibrary("scenegraph");
	}

	/**
	 * Native initialisation runs once, but the licence data is passed on every call.
	 */
	public static void prepare(Context context, String zipFileName, String licenseData) {
		if (!mHasPrepared) {
			mHasPrepared = true;

			// java locales are of the format lang{_COUNTRY{_VARIANT{#EXTENSION}}}
			// However by default locale#toString() returns the lang and country separated by an underscore, eg: en_US. 
			// Therefore use locale#getLanguage() to retrieve the lang code, which will always be the first part of the locale string minus the variant and extension
			// We also want this data to be lowercase
			String docDir = getUIPackagesDirectory();

			// The same files directory serves all three folder paths. For a US English locale, the
			// two language arguments are "en_us" and "en".
			initWithoutContext(docDir, docDir, docDir, context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.US), context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US), context.getPackageName(), context, useCamera2());
		}
		setHostAppData(licenseData);
	}

	private static native void initWithoutContext(String rootPackagesDirectory, String publicDataFolderPath, String privateDataFolderPath, String deviceLanguage, String deviceLanguageSimple, String packageName, Context context, boolean bUseCamera2Api);

	private static native void setHostAppData(String licenseData);

	private static native int nativeGetSceneGraphApiVersion();
	private static native String nativeGetSceneGraphApiCommit();

	private static native boolean nativeSupportsNEON();

	/**
	 * Camera2 is used from API 23 upward.
	 */
	public static boolean useCamera2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
