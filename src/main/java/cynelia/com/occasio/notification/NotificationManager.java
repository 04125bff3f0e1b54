/*
 * Shows at most one pending notification, as an alert dialog on the activity that registered most
 * recently. Registering a screen and receiving a notification both try to show it. A notification
 * that finds no live, unfinished screen stays pending, and a newer one replaces it.
 */
package cynelia.com.occasio.notification;

import android.app.Activity;
import android.app.AlertDialog;

import java.lang.ref.WeakReference;

/**
 * Shows push notifications in the screen that registered last. One that comes while no screen
 * is registered waits for the next.
 */
public class NotificationManager {

    private static NotificationManager instance;
    /**
     * Held weakly so that a destroyed activity can be collected; it starts empty, so get() returns
     * null until an activity registers.
     */
    private WeakReference<Activity> screen = new WeakReference<>(null);
    private Notification pending;

    private NotificationManager() {}

    public static NotificationManager getInstance() {
        if (instance == null)
            instance = new NotificationManager();
        return instance;
    }

    public void register(Activity activity) {
        screen = new WeakReference<>(activity);
        showPending();
    }

    public void handleNotification(Notification notification) {
        pending = notification;
        showPending();
    }

    private void showPending() {
        Activity activity = screen.get();
        if (pending != null && activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(pending.getTitle())
                    .setMessage(pending.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            pending = null;
        }
    }

}
