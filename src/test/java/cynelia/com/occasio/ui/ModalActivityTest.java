/*
 * Robolectric tests of ModalActivity. Each test starts the activity through the modal helper, then
 * checks one thing: what the activity shows and what it returns on back, where connections from a
 * closed modal go, which screen a notification dialog uses, or how the push token is stored,
 * posted and passed to a script. Before each test, setUp points the app's API at the MockWebServer
 * through AppData.useApi. After each test, tearDown shuts the server down.
 */
package cynelia.com.occasio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import cynelia.com.occasio.R;
import cynelia.com.occasio.actions.segue.SegueConnections;
import cynelia.com.occasio.notification.Notification;
import cynelia.com.occasio.notification.NotificationManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModalActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and enqueued
     * responses and recorded requests never carry over between tests.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppData.useApi(app, server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * setup() takes the activity through create, start and resume before returning. The storyboard
     * interface is always 1, and modalId sets the push fragment's tag: id 3 gives
     * PUSH_FRAGMENT_TAG3. connections may be null.
     */
    private ActivityController<ModalActivity> modal(int modalId, SegueConnections connections) {
        Intent intent = new Intent(app, ModalActivity.class)
                .putExtra("MODAL_ACTIVITY_EXTRA_TARGET_STORYBOARD_INTERFACE_ID", 1)
                .putExtra("MODAL_ACTIVITY_EXTRA_MODAL_ACTIVITY_ID", modalId)
                .putExtra("MODAL_ACTIVITY_EXTRA_CONNECTIONS", connections);
        return Robolectric.buildActivity(ModalActivity.class, intent).setup();
    }

    @Test
    public void showsItsInterfaceAndBackReturnsItsConnectionsAndCloses() {
        SegueConnections given = new SegueConnections(new Bundle());
        ModalActivity activity = modal(3, given).get();

        PushFragment pushFragment = activity.getPushFragment();
        assertEquals("PUSH_FRAGMENT_TAG3", pushFragment.getTag());
        assertEquals("Home", text(activity));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // assertSame requires the very SegueConnections instance that was put into the intent, not
        // an equal copy.
        assertSame(given, shadowOf(activity).getResultIntent().getParcelableExtra("MODAL_ACTIVITY_EXTRA_RESULT_CONNECTIONS"));
    }

    /**
     * This takes the container's first child as a TextView. An empty container makes getChildAt
     * return null, which throws NullPointerException; any other first child throws
     * ClassCastException.
     */
    private static String text(ModalActivity activity) {
        ViewGroup container = activity.findViewById(R.id.push_container);
        return ((TextView) container.getChildAt(0)).getText().toString();
    }

    @Test
    public void connectionsThatAClosedModalReturnsReachItsPushFragment() {
        // Modal 1 starts with no connections, so any connections found afterwards can only have
        // come through onActivityResult.
        ModalActivity activity = modal(1, null).get();
        SegueConnections returned = new SegueConnections(new Bundle());
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("MODAL_ACTIVITY_EXTRA_RESULT_CONNECTIONS", returned));
        assertSame(returned, activity.getPushFragment().getConnections());
    }

    @Test
    public void aNotificationShowsInTheScreenThatRegisteredLast() {
        ActivityController<ModalActivity> first = modal(1, null);
        modal(2, null);
        // The test expects newIntent to re-register the first modal, so the first one, not the
        // second, is the screen that registered last.
        first.newIntent(new Intent(app, ModalActivity.class));

        NotificationManager.getInstance().handleNotification(new Notification("Gate change", "Now at gate 4"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gate change", shadowOf(dialog).getTitle());
        // The dialog holds a ContextWrapper around the activity, so the activity is compared with
        // the wrapper's base context.
        assertSame(first.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void storesSendsAndAnnouncesThePushToken() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A package named as Play services is registered with the shadow package manager, so any
        // check for it finds it installed.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // The saved bundle's script logs DeviceToken under the tag script from
        // didRegisterPushNotificationToken, which lets the test see what the script received.
        AppData.save(app, AppData.bundle(1, "Home", 0, 0, null,
                "function didRegisterPushNotificationToken() { Packages.android.util.Log.i('script', DeviceToken); }"));
        // MockResponse defaults to status 200 with an empty body; this serves the one token
        // upload.
        server.enqueue(new MockResponse());

        modal(1, null);
        // Runs the main-thread work posted during start-up, so the token is stored and the script
        // has run before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        String token = preferences.getString("SP_GCM_ID", null);
        assertNotNull(token);
        assertEquals(token, ShadowLog.getLogsForTag("script").get(0).msg);

        // takeRequest blocks until a request arrives, so the test hangs if the upload is never
        // sent.
        RecordedRequest sent = server.takeRequest();
        assertEquals("/v1/push_token", sent.getPath());
        assertTrue(sent.getBody().readUtf8().contains(token));
        // The flag can be set after this thread has moved on, so the test waits on AppData.await
        // before asserting it.
        AppData.await(() -> preferences.getBoolean("SP_SENT_GCM_TOKEN", false));
        assertTrue(preferences.getBoolean("SP_SENT_GCM_TOKEN", false));
    }
}
