package cynelia.com.occasio.ui;

import android.content.Intent;
import android.os.Bundle;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.logging.Logger;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Performs a Facebook login request
 */
public class FacebookLoginActivity extends DelegateActivity {

    /**
     * Simply forwards the returned data, if any, to the CallbackManager
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be
     *             attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity closes only when the callback manager reports that it handled the result.
        // Other results leave it open.
        if(BaseOccasioApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data))
            finish(); // close this activity once the callback manager has handled the result
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register login callback
        LoginManager.getInstance().registerCallback(BaseOccasioApplication.getCallbackManager(), LoginCallbackHub.getInstance());
        // A recreated activity waits for the login that is already open
        if (savedInstanceState != null)
            return;

        // perform login request
        String[] extraPermissions = getIntent().getStringArrayExtra("EXTRA_FB_PERMISSIONS");
        // A missing or empty permission list skips login. An error goes to every hub listener and
        // the activity closes.
        if (extraPermissions != null && extraPermissions.length != 0){
            List<String> permissions = Arrays.asList(extraPermissions);
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        } else {
            // alert error
            LoginCallbackHub.getInstance().onError(new FacebookException("No requested permissions"));
            finish();
        }

    }

    /**
     * Singleton
     *
     * Notifies all those who desire to be notified
     */
    public static class LoginCallbackHub implements FacebookCallback<LoginResult> {

        /**
         * Created on the first getInstance call and kept for the life of the process.
         */
        private static LoginCallbackHub instance;
        /**
         * A set, so adding the same callback twice registers it once. Notification order is
         * unspecified.
         */
        private final Set<FacebookCallback<LoginResult>> callbacks = new HashSet<>();
        private LoginCallbackHub(){}

        public static LoginCallbackHub getInstance(){
            if (instance == null){
                instance = new LoginCallbackHub();
            }
            return instance;
        }

        public void addCallback(FacebookCallback<LoginResult> callback){
            callbacks.add(callback);
        }

        public void removeCallback(FacebookCallback<LoginResult> callback){
            callbacks.remove(callback);
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Callbacks must not add or remove themselves while being notified. Changing the set
            // mid-iteration throws.
            for (FacebookCallback<LoginResult> callback : callbacks){
                callback.onSuccess(loginResult);
            }
        }

        @Override
        public void onCancel() {
            for (FacebookCallback<LoginResult> callback : callbacks){
                callback.onCancel();
            }
        }

        @Override
        public void onError(FacebookException e) {
            for (FacebookCallback<LoginResult> callback : callbacks){
                callback.onError(e);
            }
            // Logged after all listeners are notified, even when none are registered.
            Logger.logError(e.getMessage());
        }

    }

}
