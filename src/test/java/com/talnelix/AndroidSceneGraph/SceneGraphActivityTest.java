/*
 * Robolectric tests that launch SceneGraphActivity with intent extras, take its first fragment as
 * the SceneGraph, then call that fragment's callbacks directly and check the views, started
 * intents, local broadcasts, dialogs and saved files that result. The helpers share the activity
 * and fragment fields, and open replaces both, so each test calls open before it touches either
 * one. AsyncTasks are made to run inline before every test, and the main looper is idled after
 * each call whose effect is posted. Private state is read by reflection through
 * EngineDrivenTest.field.
 */
package com.talnelix.AndroidSceneGraph;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnelix.GifShareActivity;
import com.talnelix.MySurface;
import com.talnelix.PermissionsActivity;
import com.talnelix.SnapshotShareActivity;
import com.talnelix.StatsManager;
import com.talnelix.history.HistoryActivity;
import com.talnelix.history.HistoryManager;
import com.talnelix.module.Module;
import com.talnelix.module.Standard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.talnelix.EngineDrivenTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneGraphActivityTest {
    /**
     * Metadata URL that the package-load test uses as the history key.
     */
    private static final String MD = "https://example.com/md/one";
    /**
     * Its shadow records the activities that get started and holds the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SceneGraphActivity activity;
    private SceneGraph fragment;

    @Before
    public void runTasksInline() {
        // Paused AsyncTasks now run on the calling thread, so background work such as writing a
        // snapshot has finished before the assertions that follow it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void open(Intent intent) {
        // setup drives the activity through create, start and resume; a second call to open throws
        // away the earlier activity and fragment.
        activity = Robolectric.buildActivity(SceneGraphActivity.class, intent).setup().get();
        // Flushes posted work so the fragment is attached before it is fetched.
        ShadowLooper.idleMainLooper();
        // Assumes the SceneGraph is the first fragment in the support fragment manager.
        fragment = (SceneGraph) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private View view(String name) {
        // Views are found by their resource name, so a renamed id in a layout breaks the lookup at
        // run time, not at compile time.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private Intent started() {
        // Idles first so that a start posted to the looper has been recorded.
        // getNextStartedActivity then removes the oldest recorded intent, or returns null when
        // there is none, which the launchUrl mode 8 check relies on.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // Compares fully qualified class names of the explicit component.
        return intent.getComponent().getClassName();
    }

    /**
     * Collects local broadcasts for the given actions in the order they are delivered; callers
     * idle the main looper before reading the list.
     */
    private List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void opensTheViewerAndHidesTheSplashOnceTheEngineUILoads() {
        // The deep link, a hidden history button, the AR warning overlay and fullscreen are all
        // set through launch extras.
        open(new Intent().putExtra("launchdeeplink", "zap://one").putExtra("showhistorybutton", false)
                .putExtra("showarwarning", true).putExtra("showfullscreen", true));

        FrameLayout arView = (FrameLayout) view("erArView");
        // The render surface is expected to be the last child, so it sits above everything else in
        // the AR frame.
        assertTrue(arView.getChildAt(arView.getChildCount() - 1) instanceof MySurface);
        assertEquals(View.GONE, view("erHistory").getVisibility());
        assertEquals(View.VISIBLE, view("erOverlay").getVisibility());
        assertEquals(View.GONE, view("erActionBar").getVisibility());
        // Masks out only the fullscreen bit, so other system UI flags can be set or unset without
        // affecting the check.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, fragment.getView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        View splash = view("erSplashContainer");
        fragment.onUILoaded();
        // After 199 ms the splash must still show, and one more millisecond must hide it, which
        // pins the delay after onUILoaded at exactly 200 ms.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void aPackageNameWinsOverADeepLinkAndNeitherOpensTheScanner() throws Exception {
        open(new Intent().putExtra("packagename", "pkg").putExtra("packagesdirectory", "/packages")
                .putExtra("launchdeeplink", "zap://one"));
        // With a package name present, the module is a Standard that carries the name and
        // directory, and the deep link does not win.
        Object module = field(fragment, "mModule");
        assertTrue(module instanceof Standard);
        assertEquals("pkg", field(module, "mPackageName"));
        assertEquals("/packages", field(module, "mPackagesDirectory"));

        // A deep link on its own is stored on the module together with the ExternalLink launch
        // method.
        open(new Intent().putExtra("launchdeeplink", "zap://one"));
        assertEquals("zap://one", field(field(fragment, "mModule"), "mDeepLink"));
        assertEquals(Module.LaunchMethod.ExternalLink, field(field(fragment, "mModule"), "mLaunchMethod"));

        open(new Intent().putExtra("agegate", true));
        // The agegate extra alone leaves the deep link empty.
        assertEquals("", field(field(fragment, "mModule"), "mDeepLink"));
    }

    @Test
    public void toolbarButtonsReachTheEngineAndOpenTheirScreens() throws Exception {
        open(new Intent().putExtra("showarwarning", true));
        view("erInfo").performClick();
        // Info is started with plain startActivity, so it shows up in the application's started
        // list.
        assertEquals(HowToUseActivity.class.getName(), target(started()));

        view("erHistory").performClick();
        ShadowActivity.IntentForResult history = shadowOf(activity).getNextStartedActivityForResult();
        // History is started for a result. With no barcolor extra, its bar colour is the default
        // rgb(2, 107, 184).
        assertEquals(HistoryActivity.class.getName(), target(history.intent));
        assertEquals(Color.rgb(2, 107, 184), history.intent.getIntExtra("barcolor", 0));
        // Returning a deep link from history sets the fragment's rescan-to-link flag.
        shadowOf(activity).receiveResult(history.intent, Activity.RESULT_OK,
                new Intent().putExtra(SceneGraph.EXTRA_LAUNCH_DEEP_LINK, "zap://from-history"));
        assertEquals(true, field(fragment, "mIsRescanToLink"));

        // The overlay is showing because of the showarwarning extra, and its dismiss button hides
        // it.
        view("erOverlayDismissButton").performClick();
        assertEquals(View.GONE, view("erOverlay").getVisibility());
        view("erLeftButton").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packageLoadsAreBroadcastRecordedAndShowTheFavouriteState() {
        open(new Intent());
        List<Intent> received = listen(SceneGraph.ACTION_PACKAGE_LOADED, SceneGraph.ACTION_NO_PACKAGE);
        // Resource id of the favourite-on drawable, used to check which image the button shows
        // after it is tapped.
        int on = activity.getResources().getIdentifier("erfavoriteon", "drawable", activity.getPackageName());
        ImageButton favorite = (ImageButton) view("erFavorite");

        // A loaded package is broadcast with both its deep link and its metadata URL, and is added
        // to the HISTORY list keyed by the metadata URL.
        fragment.onPackageLoaded("zap://one", MD);
        ShadowLooper.idleMainLooper();
        assertEquals("zap://one", received.get(0).getStringExtra(SceneGraph.EXTRA_PACKAGE_LOADED_DEEP_LINK));
        assertEquals(MD, received.get(0).getStringExtra(SceneGraph.EXTRA_PACKAGE_LOADED_METADATA_URL));
        HistoryManager history = HistoryManager.get(activity);
        assertNotNull(history.getEntry(MD, HistoryManager.HistoryType.HISTORY));

        // Tapping favourite stores a FAVORITES entry under the same metadata URL, with the deep
        // link as its zapUrl, and swaps in the on drawable.
        favorite.performClick();
        assertEquals("zap://one", history.getEntry(MD, HistoryManager.HistoryType.FAVORITES).zapUrl);
        assertEquals(on, shadowOf(favorite.getDrawable()).getCreatedFromResId());

        fragment.onNoPackage();
        ShadowLooper.idleMainLooper();
        // Index 1 because the list keeps the earlier package-loaded broadcast.
        assertEquals(SceneGraph.ACTION_NO_PACKAGE, received.get(1).getAction());
    }

    @Test
    public void updateToolbarShowsItsButtonsMovesTheBarColourAndGoesFullscreenForHeadsets() {
        // A red bar, a rescan button and a hidden favourite button are set through launch extras.
        open(new Intent().putExtra("barcolor", Color.RED).putExtra("showrescanbutton", true)
                .putExtra("showfavoritebutton", false));
        View bar = view("erActionBar");

        fragment.updateToolbar(true, false, true, false, true, true, false, 0, 0, 0, false);
        // 700 ms lets the toolbar's posted or animated changes finish before their state is
        // checked.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // Favourite stays hidden and Rescan is shown even with the flags passed above, matching
        // the intent's showfavoritebutton=false and showrescanbutton=true.
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        String[] buttons = {"erPhoto", "erGif", "erSwitchCamera", "erTorch", "erInfo", "erFavorite", "erRescan"};
        for (int i = 0; i < buttons.length; i++) assertEquals(buttons[i], shown[i], view(buttons[i]).getVisibility());
        assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        // The status bar is expected to be darker than the bar: red 255 becomes 204, which is 0.8
        // of the bar colour.
        assertEquals(Color.rgb(204, 0, 0), activity.getWindow().getStatusBarColor());

        // The three ints are red, green and blue, so 0, 255, 0 gives Color.GREEN; the final true
        // hides the whole bar.
        fragment.updateToolbar(false, false, false, false, false, false, true, 0, 255, 0, true);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(Color.GREEN, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(View.GONE, bar.getVisibility());
        // Showing the bar again takes effect at once, without idling the looper.
        fragment.updateToolbar(false, false, false, false, false, false, false, 0, 0, 0, false);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void statsBroadcastExperienceStartEventAndEndAndClearTheAnalyticsId() throws Exception {
        // StatsManager is used only after the engine has been initialized.
        com.talnelix.SceneGraph.initialize(app, "");
        List<Intent> received = listen(StatsManager.ACTION_ANALYTICS_EXPERIENCE_START,
                StatsManager.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT, StatsManager.ACTION_ANALYTICS_EXPERIENCE_END);
        // Each notification becomes one local broadcast, and they arrive in start, event, end
        // order.
        StatsManager.notifyExperienceStart("zap://one");
        StatsManager.notifyExperienceEvent("zap://one", "tapped");
        StatsManager.notifyExperienceEnd("zap://one");
        ShadowLooper.idleMainLooper();
        assertEquals("zap://one", received.get(0).getStringExtra(StatsManager.EXTRA_ANALYTICS_DEEP_LINK_ID));
        assertEquals("tapped", received.get(1).getStringExtra(StatsManager.EXTRA_ANALYTICS_EVENT_NAME));
        assertEquals(StatsManager.ACTION_ANALYTICS_EXPERIENCE_END, received.get(2).getAction());

        StatsManager.init("app", "1.0");
        // The analytics id file lives in the app's files directory; clearAnalyticsID must delete
        // it and reset the initialized state that init set.
        File id = new File(app.getFilesDir(), "id2");
        assertTrue(id.createNewFile());
        StatsManager.clearAnalyticsID(app);
        assertFalse(id.exists());
        assertFalse(StatsManager.isInited());
    }

    @Test
    public void contactsAndCalendarEntriesOpenTheSystemInsertScreens() {
        open(new Intent());
        // The street and city are separated by empty fields, which are left out of the postal
        // string checked below.
        fragment.addContact("Ada", "Lovelace", "ada@example.com", "", "", "", "", "0700", "", "", "Engines", "",
                "1 Street", "", "London", "", "N1", "UK");
        Intent contact = started();
        // First and last name are joined with a single space.
        assertEquals("Ada Lovelace", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        ArrayList<ContentValues> rows = contact.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals(3, rows.size());
        assertEquals("1 Street, London, N1, UK", rows.get(2).getAsString(ContactsContract.CommonDataKinds.StructuredPostal.DATA));

        // Begin 90 becomes 90000 ms in the intent, so the times are given in seconds and
        // multiplied by 1000.
        fragment.addToCalendar(90, 180, false, "Talk", "About engines", "Hall", "FREQ=DAILY");
        Intent event = started();
        assertEquals(90000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("FREQ=DAILY", event.getStringExtra(CalendarContract.Events.RRULE));

        // With activity checking on, starting an intent that no activity resolves throws, so
        // addToCalendar falls back to an alert dialog.
        shadowOf(app).checkActivities(true);
        fragment.addToCalendar(90, 180, true, "Talk", "", "", "");
        assertEquals("Add Calendar Entry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void editTextAsksInADialogWithTheExistingTextAndItsLimit() {
        open(new Intent());
        // Limit 5 with existing text Bob: the dialog field starts filled and is length limited.
        fragment.editText("Name", "Who are you?", "Bob", 5, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Who are you?", shadowOf(dialog).getMessage());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Bob", input.getText().toString());
        // Seven characters are cut to the first five by the field's limit.
        input.setText("Roberta");
        assertEquals("Rober", input.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchUrlOpensTabsVideosLinksDownloadsAndMessagesAndCloses() {
        open(new Intent());
        List<Intent> messages = listen(SceneGraph.ACTION_HOST_MESSAGE);
        String url = "https://example.com/a";

        // Mode 1 opens a custom tab that carries a session extra and the default toolbar colour.
        fragment.launchUrl(1, url);
        Intent tab = started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(Color.rgb(2, 107, 184), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        // Mode 2 hands the URL to a video screen as videourl.
        fragment.launchUrl(2, url);
        assertEquals(url, started().getStringExtra("videourl"));
        // Mode 4 is a plain VIEW intent on the URL, with no custom-tab session.
        fragment.launchUrl(4, url);
        Intent link = started();
        assertEquals(url, link.getDataString());
        assertFalse(link.hasExtra("android.support.customtabs.extra.SESSION"));
        // Mode 5 passes the URL in the url extra.
        fragment.launchUrl(5, url);
        assertEquals(url, started().getStringExtra("url"));
        // Mode 6 appends /streaming.mp4 to the URL before handing it to the video screen.
        fragment.launchUrl(6, url);
        assertEquals(url + "/streaming.mp4", started().getStringExtra("videourl"));
        // Mode 7 starts nothing and sends the text to the host as a local broadcast.
        fragment.launchUrl(7, "hello host");
        ShadowLooper.idleMainLooper();
        assertEquals("hello host", messages.get(0).getStringExtra(SceneGraph.EXTRA_HOST_MESSAGE));
        fragment.launchUrl(8, url);
        // Mode 8 starts no activity.
        assertNull(started());

        fragment.launchUrl(3, url);
        assertFalse(activity.isFinishing());
        // Mode 3 finishes the activity only when the text is exactly close.
        fragment.launchUrl(3, "close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioPermissionIsAskedForOnceAndCompletesWhenItsScreenReturns() {
        open(new Intent());
        // Without the permission, the first request opens PermissionsActivity for a result, with
        // the permission and a title.
        fragment.requestAudioPermission();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), target(ask.intent));
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.intent.getStringExtra("permission"));
        assertEquals("Microphone access", ask.intent.getStringExtra("title"));
        // A second request while the first is still open starts nothing, and the request stays
        // incomplete until the screen returns.
        fragment.requestAudioPermission();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(fragment.audoPermissionRequestComplete());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        assertTrue(fragment.audoPermissionRequestComplete());

        // Once the permission is granted, a fresh activity completes the request at once without
        // opening a screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(new Intent());
        fragment.requestAudioPermission();
        assertTrue(fragment.audoPermissionRequestComplete());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void snapshotsTurnTheRGBAFrameUprightForEachOrientationAndOpenTheShareScreen() throws Exception {
        // Agegate is set so the test can see it passed on to the share screen.
        open(new Intent().putExtra("agegate", true));
        // The frame is 32x16 in quadrants: red top-left, blue top-right, green bottom-left, white
        // bottom-right. Alpha bytes stay 0.
        int w = 32, h = 16;
        int[] quarters = {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE};
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            // Row i/w at 8 or more adds 2 and column i%w at 16 or more adds 1. For example, i = 40
            // is row 1, column 8, which gives red.
            int c = quarters[(i / w >= h / 2 ? 2 : 0) + (i % w >= w / 2 ? 1 : 0)];
            rgba[i * 4] = (byte) Color.red(c);
            rgba[i * 4 + 1] = (byte) Color.green(c);
            rgba[i * 4 + 2] = (byte) Color.blue(c);
        }
        // orientation, width, top-left and bottom-right colours of the saved picture
        int[][] cases = {
                {Surface.ROTATION_0, h, Color.BLUE, Color.GREEN}, {Surface.ROTATION_90, w, Color.RED, Color.WHITE},
                {Surface.ROTATION_180, h, Color.GREEN, Color.BLUE}, {Surface.ROTATION_270, w, Color.WHITE, Color.RED}};
        for (int[] c : cases) {
            // For ROTATION_0 the saved picture is 16 wide and 512/16 = 32 high, with blue
            // top-left, so the frame is turned a quarter to portrait.
            fragment.saveSnapshot(rgba, w, h, c[0], "Subject", "Message", true, false, null);
            ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SnapshotShareActivity.class.getName(), target(share.intent));
            assertTrue(share.intent.getBooleanExtra("agegate", false));
            BufferedImage picture = ImageIO.read(new File(share.intent.getStringExtra("snapshotfilename")));
            assertEquals(c[1], picture.getWidth());
            assertEquals(w * h / c[1], picture.getHeight());
            // The 0x808080 mask keeps only the top bit of each channel, and pixels are sampled two
            // in from the corners, so small colour shifts or edge blending do not fail the check.
            assertEquals(c[2] & 0x808080, picture.getRGB(2, 2) & 0x808080);
            assertEquals(c[3] & 0x808080, picture.getRGB(picture.getWidth() - 3, picture.getHeight() - 3) & 0x808080);
            // Returns a didsave result before the next orientation is tried.
            shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("didsave", true));
        }
    }

    @Test
    public void gifsAndDataTexturesGoToTheirShareAndSaveScreens() {
        open(new Intent());
        // The GIF path and the per-frame times are passed to the share screen unchanged.
        fragment.saveGif("/frames.gif", 4, 3, 2, new int[] {40, 60}, "Subject", "Message", true, false, null);
        Intent gif = started();
        assertEquals(GifShareActivity.class.getName(), target(gif));
        assertEquals("/frames.gif", gif.getStringExtra("gifdata"));
        assertEquals(60, gif.getIntArrayExtra("frametimes")[1]);

        // The three bytes are written as-is into the public Pictures directory; the length check
        // assumes that file is the first one listed.
        fragment.saveDataTextureSnapshot(new byte[] {1, 2, 3}, true, 5);
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(3, pictures[0].length());
        fragment.shareDataTextureSnapshot(new byte[] {1, 2}, false, "Subject", "Message", true, false, null, 6);
        // The started intent wraps the real share intent in EXTRA_INTENT, which carries the JPEG
        // type and the subject.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
