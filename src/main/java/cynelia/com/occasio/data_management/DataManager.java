package cynelia.com.occasio.data_management;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.api.retrofit.requests.DataBundleResult;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's data: the copy saved by the last update (data_bundle.json in the files directory),
 * else the one shipped in the assets. An update fetches the API's v1/data_bundle and saves it.
 */
public class DataManager {

    public interface UpdateListener {
        void onUpdateSuccess();
        void onUpdateFailure(DataBundleResult.Unsuccessful error);
    }

    public static final String FILE_NAME = "data_bundle.json";

    private static DataManager instance;
    private final OkHttpClient client = new OkHttpClient();

    private DataManager() {}

    public static DataManager getInstance() {
        if (instance == null)
            instance = new DataManager();
        return instance;
    }

    public JSONObject getDataBundle() {
        Context context = BaseOccasioApplication.getContext();
        File saved = new File(context.getFilesDir(), FILE_NAME);
        try (InputStream in = saved.exists() ? new FileInputStream(saved) : context.getAssets().open(FILE_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("the app's data cannot be read", e);
        }
    }

    /**
     * Fetches new data; the listener hears of the outcome on the main thread. A failure is to be
     * reported when the server gave a bad answer, and for a lost connection only when
     * reportConnectionFailures is set.
     */
    public void startUpdate(final UpdateListener listener, final boolean reportConnectionFailures) {
        final GlobalProperties properties = BaseOccasioApplication.getGlobalProperties();
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(properties.getApiUrl("v1/data_bundle")).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e, reportConnectionFailures);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful())
                        throw new IOException("HTTP " + r.code());
                    String body = r.body().string();
                    new JSONObject(body); // only a readable document replaces the saved one
                    try (FileOutputStream out = new FileOutputStream(new File(BaseOccasioApplication.getContext().getFilesDir(), FILE_NAME))) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    properties.getPreferences().edit().putLong(GlobalProperties.SP_LAST_DATA_UPDATE, System.currentTimeMillis()).apply();
                    main.post(listener::onUpdateSuccess);
                } catch (IOException | JSONException e) {
                    fail(e, true);
                }
            }

            private void fail(Exception e, boolean report) {
                final DataBundleResult.Unsuccessful error = new DataBundleResult.Unsuccessful(e, report);
                main.post(() -> listener.onUpdateFailure(error));
            }
        });
    }

}
