/*
 * Shared helpers for the occasio screen tests. They build a data bundle JSON string, write it as
 * the saved copy in files/data_bundle.json, read files back, point the app's API base URL at a
 * MockWebServer, and poll the main looper.
 */
package cynelia.com.occasio.ui;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import cynelia.com.occasio.data_management.GlobalProperties;
import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/** The app's data and API for the tests: a data bundle, the saved copy, the API setting. */
final class AppData {

    /**
     * Builds a storyboard with one interface whose id is also the initial one. A null permission
     * gives an empty IMMEDIATELY list. Values are inserted unescaped, so title, script and
     * permission must not contain quotes or backslashes.
     */
    static String bundle(int initialInterface, String title, long updateInterval, long loadDelay, String permission, String script) {
        return "{\"storyboard\": {\"initial_interface\": " + initialInterface + ", \"interfaces\": [{\"id\": " + initialInterface
                + ", \"title\": \"" + title + "\"}]}, \"script\": \"" + script + "\", \"update_interval\": " + updateInterval
                + ", \"load_delay\": " + loadDelay + ", \"permissions\": {\"IMMEDIATELY\": [" + (permission == null ? "" : "\"" + permission + "\"") + "]}}";
    }

    static void save(Context app, String bundle) throws Exception {
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "data_bundle.json"))) {
            out.write(bundle);
        }
    }

    /**
     * Returns an empty string when the file can't be read, so a poll on its content keeps waiting
     * instead of throwing.
     */
    static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences change at once, so an
     * activity built afterwards sees the server URL.
     */
    static void useApi(Context app, MockWebServer server) {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(GlobalProperties.SP_API_BASE_URL, server.url("/").toString()).apply();
    }

    /** Runs the main looper's due tasks until the condition holds (or 5 s pass). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeping before each idle gives background threads time to post their results. Nothing
        // is asserted here, so callers check the outcome themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
