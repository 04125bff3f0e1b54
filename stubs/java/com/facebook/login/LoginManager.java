/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in): a login starts the sign-in screen for
 * a result (an intent with ACTION_LOGIN and the requested permissions, which no activity of this
 * build answers); the result, handed to the CallbackManager, reaches the registered callback:
 * RESULT_OK as a success, any other as a cancel. No Facebook service is contacted.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK)
                callback.onSuccess(new LoginResult());
            else
                callback.onCancel();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent login = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(login, REQUEST_CODE);
    }

}
