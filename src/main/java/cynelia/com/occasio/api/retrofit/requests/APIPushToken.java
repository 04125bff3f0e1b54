/*
 * Sends the push token kept in the app's private preferences to the API, at most once until a send
 * succeeds. A call returns early when no token is stored or a previous send already succeeded.
 * Otherwise it posts the token as JSON asynchronously and marks it sent only on a successful HTTP
 * answer, so after a failure the next call tries again.
 */
package cynelia.com.occasio.api.retrofit.requests;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.IOException;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.logging.Logger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the stored push token (SP_GCM_ID) to the API's v1/push_token, unless it was sent
 * (SP_SENT_GCM_TOKEN)
 */
public class APIPushToken {

    /**
     * One client serves every call, so calls share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void sendPushToken() {
        Context context = BaseOccasioApplication.getContext();
        final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String token = preferences.getString("SP_GCM_ID", null);
        if (token == null || preferences.getBoolean("SP_SENT_GCM_TOKEN", false))
            return;
        // The body is a one-field JSON object, for example {"token":"abc"}.
        String body = new JSONObject(java.util.Collections.singletonMap("token", token)).toString();
        Request request = new Request.Builder()
                .url(BaseOccasioApplication.getGlobalProperties().getApiUrl("v1/push_token"))
                .post(RequestBody.create(MediaType.get("application/json"), body))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logException(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful())
                    preferences.edit().putBoolean("SP_SENT_GCM_TOKEN", true).apply();
                else
                    Logger.logError("push token not sent: HTTP " + response.code());
                // Closing the response releases its connection for reuse, whether or not the send
                // succeeded.
                response.close();
            }
        });
    }

}
