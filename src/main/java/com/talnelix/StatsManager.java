package com.talnelix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Static front for the native stats code. Experience events go out as in-process local broadcasts,
 * seen only by receivers registered with LocalBroadcastManager.
 */
public class StatsManager {
    private static boolean mIsInited = false;
    public static final String ACTION_ANALYTICS_EXPERIENCE_START = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START";
    public static final String ACTION_ANALYTICS_EXPERIENCE_END = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END";
    public static final String ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT";
    public static final String EXTRA_ANALYTICS_DEEP_LINK_ID = "deepLinkId";
    public static final String EXTRA_ANALYTICS_EVENT_NAME = "eventName";

    /**
     * Deletes the analytics ID file (id2) and, if the scene graph has initialized,
     * resets the native stats manager.
     *
     * @param context The application context.
     */
    public static void clearAnalyticsID(Context context) {
        // Cleared first, so isInited reports false even if the delete fails. init must be called
        // again afterwards.
        mIsInited = false;

        String path = context.getFilesDir().getAbsolutePath() + "/id2";
        File file = new File(path);
        if (file.delete()) {
            Log.d("ASG", "Stats: deleted analytics ID");
        } else {
            Log.d("ASG", "Stats: unable to delete analytics ID");
        }

        // The native reset is called only once the scene graph has initialized.
        if (SceneGraph.hasInitialized()) {
            nativeResetStatsManager();
        }
    }

    public static void init(String applicationId) {
        // The version defaults to the package version name.
        init(applicationId, SceneGraph.getPackageVersionName());
    }

    public static boolean isInited() {
        return mIsInited;
    }

    /**
     * Notify that an experience (experience set) has ended.
     *
     * @param deepLinkId The deep link identifier of the experience (experience set), used for analytics purposes.
     */
    public static void notifyExperienceEnd(String deepLinkId) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(SceneGraph.getAppContext());
        Intent intent = new Intent(ACTION_ANALYTICS_EXPERIENCE_END);
        intent.putExtra(EXTRA_ANALYTICS_DEEP_LINK_ID, deepLinkId);
        bm.sendBroadcast(intent);
    }

    /**
     * Send a custom event.
     *
     * @param deepLinkId The deep link identifier of the experience (experience set), used for analytics purposes.
     * @param name       The custom event name.
     */
    public static void notifyExperienceEvent(String deepLinkId, String name) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(SceneGraph.getAppContext());
        Intent intent = new Intent(ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT);
        intent.putExtra(EXTRA_ANALYTICS_DEEP_LINK_ID, deepLinkId);
        intent.putExtra(EXTRA_ANALYTICS_EVENT_NAME, name);
        bm.sendBroadcast(intent);
    }

    /**
     * Notify that an experience (experience set) has started, along with its deep link identifier.
     *
     * @param deepLinkId The deep link identifier of the experience (experience set), used for analytics purposes.
     */
    public static void notifyExperienceStart(String deepLinkId) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(SceneGraph.getAppContext());
        Intent intent = new Intent(ACTION_ANALYTICS_EXPERIENCE_START);
        intent.putExtra(EXTRA_ANALYTICS_DEEP_LINK_ID, deepLinkId);
        bm.sendBroadcast(intent);
    }

    public static void init(String applicationId, String version) {
        // Set before the native calls, so isInited is true even while they run.
        mIsInited = true;
        nativeInit(SceneGraph.getUIPackagesDirectory());
        // The device name joins manufacturer and model with one space.
        nativeSetGlobalData(applicationId, version, "android", Build.VERSION.RELEASE, Build.MANUFACTURER + " " + Build.MODEL);
    }

    private static native void nativeInit(String cachesPath);

    private static native void nativeSetGlobalData(String applicationId, String version, String platform, String platformVersion, String deviceName);

    public static native void appSessionStart();

    public static native void appSessionEnd();

    public static native void nativeResetStatsManager();

    public static native boolean isFirstRun();

    public static native void persistAppSession();

    public static native void submitStats();

    /**
     * The returned id is what postCustomEvent and postZapSessionEnd take.
     */
    public static native long postZapSessionStart(String barcodeValue, String pageInfo);

    public static native void postCustomEvent(long zapSessionId, String eventName);

    public static native void postZapSessionEnd(long zapSessionId);
}
