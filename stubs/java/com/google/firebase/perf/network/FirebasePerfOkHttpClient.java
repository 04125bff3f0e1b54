/*
 * Stand-in for Firebase Performance Monitoring's OkHttp instrumentation. It records no metrics and
 * runs the call as OkHttp would.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
