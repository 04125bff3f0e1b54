/*
 * Stand-in for Firebase Performance Monitoring's URLConnection instrumentation. It records no
 * metrics and hands the connection back unchanged.
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
