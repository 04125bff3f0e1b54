package cynelia.com.occasio.utils;

import android.content.pm.PackageManager;

import cynelia.com.occasio.BaseOccasioApplication;

/**
 * What the device can do
 */
public class DeviceChecks {

    /**
     * Push messages come through Google Play services: true when the device has them
     */
    public static boolean isPushSupported() {
        try {
            BaseOccasioApplication.getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
