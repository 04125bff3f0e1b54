package cynelia.com.occasio.data_management;

import android.content.Context;
import android.content.SharedPreferences;

import cynelia.com.occasio.R;
import okhttp3.HttpUrl;

/**
 * App-wide settings: the API's base URL (a setting, defaulting to the resources' api_base_url)
 * and the timings that the data names (update_interval and load_delay, in milliseconds)
 */
public class GlobalProperties {

    public static final String SP_API_BASE_URL = "SP_API_BASE_URL";
    static final String SP_LAST_DATA_UPDATE = "SP_LAST_DATA_UPDATE";

    private final Context context;

    public GlobalProperties(Context context) {
        this.context = context;
    }

    SharedPreferences getPreferences() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * True once update_interval has passed since the last successful update
     */
    public boolean shouldUpdateData() {
        long interval = DataManager.getInstance().getDataBundle().optLong("update_interval");
        return System.currentTimeMillis() - getPreferences().getLong(SP_LAST_DATA_UPDATE, 0) >= interval;
    }

    public long getLoadDelay() {
        return DataManager.getInstance().getDataBundle().optLong("load_delay");
    }

    /**
     * The API's URL for a path such as "v1/data_bundle"
     */
    public HttpUrl getApiUrl(String path) {
        return HttpUrl.get(getPreferences().getString(SP_API_BASE_URL, context.getString(R.string.api_base_url))).resolve(path);
    }

}
