/*
 * Wraps a Bundle of named values so it can travel in an Intent or in fragment arguments as a
 * Parcelable. The whole bundle is written as one parcel entry and read back as one.
 */
package cynelia.com.occasio.actions.segue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The values that one screen hands to another through a segue, by name
 */
public class SegueConnections implements Parcelable {

    private final Bundle values;

    public SegueConnections(Bundle values) {
        this.values = values;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SegueConnections> CREATOR = new Creator<SegueConnections>() {
        @Override
        public SegueConnections createFromParcel(Parcel in) {
            // Passing this class's loader lets the app's own Parcelable types inside the bundle be
            // read back.
            return new SegueConnections(in.readBundle(SegueConnections.class.getClassLoader()));
        }

        @Override
        public SegueConnections[] newArray(int size) {
            return new SegueConnections[size];
        }
    };

}
