/*
 * Stand-in for Firebase Instance ID (push messaging): mints one push token per install, kept in
 * the app's private preferences, and hands it over through the real Task API of
 * play-services-tasks. No push service is contacted. Only the members that the app calls.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "stand_in.firebase_instance_id";
    private static final String TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            SharedPreferences preferences = application().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(TOKEN, token).apply();
            }
            final String minted = token;
            return Tasks.forResult(() -> minted);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }

    /** The running app: the callers hand over no context. */
    private static Context application() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

}
