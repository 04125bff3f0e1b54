package cynelia.com.occasio;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;

import cynelia.com.occasio.data_management.GlobalProperties;
import cynelia.com.occasio.permissions.PermissionsManager;
import cynelia.com.occasio.storyboard.Storyboard;

/**
 * The app's Application: holds the app-wide managers, created once the app starts
 */
public class BaseOccasioApplication extends Application {

    private static BaseOccasioApplication context;
    private static PermissionsManager permissionsManager;
    private static GlobalProperties globalProperties;
    private static Storyboard storyboard;
    private static CallbackManager callbackManager;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        permissionsManager = new PermissionsManager();
        globalProperties = new GlobalProperties(this);
        storyboard = new Storyboard();
        callbackManager = CallbackManager.Factory.create();
    }

    public static BaseOccasioApplication getContext() {
        return context;
    }

    public static PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }

    public static GlobalProperties getGlobalProperties() {
        return globalProperties;
    }

    public static Storyboard getStoryboard() {
        return storyboard;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Receives the link (if any) that the app was opened with. Nothing in this program acts on a
     * link yet, so it is only logged.
     */
    public void handleData(Uri data) {
        if (data != null)
            Log.i("BaseOccasioApplication", "handleData " + data);
    }

}
