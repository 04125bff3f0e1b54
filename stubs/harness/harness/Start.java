/*
 * Starts one activity through Robolectric and reports its screen, but it behaves less like a
 * device than its header suggests: time is faked and moved in fixed steps, and each activity it
 * started is built afterwards on its own, with no result passed back.
 */
package harness;

/*
 * Host harness: a stand-in for the device that starts this app. It drives Robolectric the way a
 * launcher starts an activity, then prints what is on screen and writes a PNG of it. It is no
 * test; run it with the README's start command:
 *   -Dactivity=<class>  the activity (default: the manifest's launcher activity)
 *   -Dextras=k=v,k:int=1,k:bool=true,k:long=2   intent extras (strings unless typed)
 *   -Dtap=x,y          taps the screen at x,y (or at its centre with -Dtap=centre) once started
 *   -Dpng=<file>       where the PNG goes (default target/screen.png)
 */

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty()) throw new IllegalStateException("the manifest has no launcher activity: give -Dactivity");
            intent = launcher.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        } else {
            intent = new Intent().setComponent(new ComponentName(app, name));
        }
        intent.putExtras(extras(System.getProperty("extras", "")));

        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        settle(activity);

        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            View root = activity.getWindow().getDecorView();
            float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
            if (!tap.equals("centre")) {
                String[] xy = tap.split(",");
                x = Float.parseFloat(xy[0]);
                y = Float.parseFloat(xy[1]);
            }
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            System.out.println("tapped at " + x + "," + y);
            settle(activity);
        }

        // The activity on screen now: the one started, or the last one it started and resumed.
        Activity shown = activity;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent() + " extras " + describe(next.getExtras()));
            try {
                Class<? extends Activity> nextType = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // On a device, an activity started for a result finishes back into its caller.
                // Here it is set up on its own and never finishes into the first activity, so that
                // activity never gets onActivityResult.
                shown = Robolectric.buildActivity(nextType, next).setup().get();
                settle(shown);
            } catch (ClassNotFoundException | NullPointerException e) {
                // an outside activity (a chooser, a system screen): nothing to show here
            }
        }

        System.out.println("activity: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : " (resumed)")
                + ", title: " + shown.getTitle());
        printViews(shown.getWindow().getDecorView(), "  ");

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            System.out.println("dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage() : shadowOf(dialog).getTitle()));
            printViews(decor, "  ");
        }

        Bitmap bitmap = frame(shown);
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Lets the main looper run for five seconds, drawing a frame every quarter second as a screen does. */
    private static void settle(Activity activity) {
        for (int i = 0; i < 20; i++) {
            // A device redraws on every display refresh, many times a second. Here the clock jumps
            // 250 ms per step, and a frame is drawn only after each jump, so an animation is seen
            // in coarse steps.
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            frame(activity);
        }
    }

    private static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bundle extras(String spec) {
        Bundle bundle = new Bundle();
        for (String pair : spec.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (key.endsWith(":int")) bundle.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":long")) bundle.putLong(key.substring(0, key.length() - 5), Long.parseLong(value));
            else if (key.endsWith(":bool")) bundle.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else bundle.putString(key, value);
        }
        return bundle;
    }

    private static String describe(Bundle bundle) {
        if (bundle == null) return "{}";
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    private static void printViews(View view, String indent) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View root = view.getRootView();
        if (view.getVisibility() != View.VISIBLE || at[0] >= root.getWidth() || at[0] + view.getWidth() <= 0) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getTag() != null) text += " tag=" + view.getTag();
        if (!id.isEmpty() || !text.isEmpty() || !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text
                    + " [" + view.getWidth() + "x" + view.getHeight() + " at " + at[0] + "," + at[1] + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
