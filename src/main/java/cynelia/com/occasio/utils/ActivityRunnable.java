package cynelia.com.occasio.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * A Runnable for later that holds its activity weakly, and runs only while the activity is still
 * there
 */
public abstract class ActivityRunnable<T extends Activity> implements Runnable {

    private final WeakReference<T> target;

    public ActivityRunnable(T target) {
        this.target = new WeakReference<>(target);
    }

    @Override
    public void run() {
        T activity = target.get();
        if (activity != null)
            run(activity);
    }

    public abstract void run(T target);

}
