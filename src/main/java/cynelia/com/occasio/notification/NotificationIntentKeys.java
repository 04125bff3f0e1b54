package cynelia.com.occasio.notification;

/**
 * Intent extras that carry a push notification
 */
public final class NotificationIntentKeys {

    public static final String NOTIFICATION_EXTRA = "NOTIFICATION_EXTRA";

    private NotificationIntentKeys() {}

}
