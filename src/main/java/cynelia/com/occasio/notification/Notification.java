/*
 * A title and message pair that can be put in Intent extras. It is written title first, then
 * message, and the CREATOR reads the two back in that same order.
 */
package cynelia.com.occasio.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notification: a title and a message
 */
public class Notification implements Parcelable {

    private final String title;
    private final String message;

    public Notification(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the title,
            // matching writeToParcel.
            return new Notification(in.readString(), in.readString());
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

}
