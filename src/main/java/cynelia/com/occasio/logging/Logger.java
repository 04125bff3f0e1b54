/*
 * Writes errors to Android's error log under one tag; logError prints a null message as "null".
 */
package cynelia.com.occasio.logging;

import android.util.Log;

/**
 * Reports errors to the log
 */
public class Logger {

    private static final String TAG = "Occasio";

    public static void logException(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

}
