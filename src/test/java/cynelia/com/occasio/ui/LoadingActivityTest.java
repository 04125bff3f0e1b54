/*
 * Runs LoadingActivity against a MockWebServer set as the API base URL and a saved data bundle
 * written through AppData. The screen first requests the bundle's IMMEDIATELY permissions. When an
 * update is due, it fetches /v1/data_bundle and opens ModalActivity on the storyboard's initial
 * interface exactly once: from the fresh bundle, or from the saved one when the fetch fails or
 * load_delay runs out first. Further tests cover the launch notification, deep links handed to the
 * application, recreation mid-update, and which failures get logged.
 */
package cynelia.com.occasio.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.notification.Notification;
import cynelia.com.occasio.notification.NotificationIntentKeys;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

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

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Takes the first started activity, checks it is the modal on the given interface id, then
     * requires nothing else was started, so a second opening fails the check.
     */
    private void assertOpenedInterface(int id) {
        Intent modal = nextStarted();
        assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals(id, modal.getIntExtra("MODAL_ACTIVITY_EXTRA_TARGET_STORYBOARD_INTERFACE_ID", -1));
        assertNull(nextStarted());
    }

    /**
     * A failure counts as reported when an UpdateFailureException was logged under the "Occasio"
     * tag.
     */
    private boolean reported() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Occasio"))
            if (item.throwable instanceof LoadingActivity.UpdateFailureException) return true;
        return false;
    }

    @Test
    public void asksForLaunchPermissionsThenUpdatesAndOpensTheStoryboard() throws Exception {
        // The saved bundle asks for CAMERA immediately and has update_interval 0, so an update is
        // due, and the fresh answer opens interface 2.
        AppData.save(app, AppData.bundle(1, "Saved", 0, 60_000, Manifest.permission.CAMERA, ""));
        server.enqueue(new MockResponse().setBody(AppData.bundle(2, "Fresh", 0, 60_000, null, "")));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No request goes out while the permission request is pending, because the update waits
        // for the answer.
        assertEquals(0, server.getRequestCount());
        // Robolectric records the permission request as a started activity, and consuming it here
        // leaves only the modal for assertOpenedInterface.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());

        // A denied permission still lets loading continue to the update.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AppData.await(activity::isFinishing);
        assertEquals("/v1/data_bundle", server.takeRequest().getPath());
        assertOpenedInterface(2);
    }

    @Test
    public void withNoUpdateDueOpensAtOnceHandlingTheLaunchNotificationFirst() throws Exception {
        // An update_interval of Long.MAX_VALUE means no update is due, so the saved interface 1
        // opens during setup without any request.
        AppData.save(app, AppData.bundle(1, "Saved", Long.MAX_VALUE, 60_000, null, ""));
        Intent launch = new Intent(app, LoadingActivity.class)
                .putExtra(NotificationIntentKeys.NOTIFICATION_EXTRA, new Notification("Welcome", "Doors open at 9"));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(0, server.getRequestCount());
        Intent modal = nextStarted();
        assertEquals(1, modal.getIntExtra("MODAL_ACTIVITY_EXTRA_TARGET_STORYBOARD_INTERFACE_ID", -1));
        // The loading screen shows no dialog itself; the notification travels in the modal's
        // intent, and the modal shows it as an alert once created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Robolectric.buildActivity(ModalActivity.class, modal).setup();
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    public static class LinkRecordingApp extends BaseOccasioApplication {
        final List<Uri> links = new ArrayList<>();

        @Override
        public void handleData(Uri data) {
            links.add(data);
        }
    }

    @Test
    @Config(application = LinkRecordingApp.class)
    public void handsTheIntentLinkToTheAppOnCreateAndOnEveryNewIntent() {
        Uri first = Uri.parse("occasio://event/1"), second = Uri.parse("occasio://event/2");
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(Intent.ACTION_VIEW, first)).create();
        // newIntent delivers a second link to the same instance, and it must reach the app as
        // well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, second));
        assertEquals(List.of(first, second), ((LinkRecordingApp) app).links);
    }

    /**
     * Saves a bundle with a 2 s load_delay and blocks every request until the returned latch
     * opens, keeping the update in flight for as long as the test needs.
     */
    private CountDownLatch holdTheUpdate() throws Exception {
        AppData.save(app, AppData.bundle(1, "Saved", 0, 2_000, null, ""));
        CountDownLatch answer = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                answer.await();
                return new MockResponse().setBody(AppData.bundle(2, "Late", 0, 2_000, null, ""));
            }
        });
        return answer;
    }

    @Test
    public void aScreenRecreatedDuringTheUpdateTakesOverTheLoad() throws Exception {
        CountDownLatch answer = holdTheUpdate();
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        // takeRequest blocks until the update has reached the server, so the fetch is in flight
        // when the screen is recreated.
        server.takeRequest();
        LoadingActivity recreated = controller.recreate().get();

        // The recreated instance must take over the load delay and finish when the 2 s run out,
        // opening the saved interface once.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(recreated.isFinishing());
        assertOpenedInterface(1);
        // Releasing the latch lets the held request finish before tearDown shuts the server down.
        answer.countDown();
    }

    @Test
    public void theLoadDelayOpensTheStoryboardOnceWhenTheUpdateIsSlow() throws Exception {
        CountDownLatch answer = holdTheUpdate();
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        server.takeRequest();
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertOpenedInterface(1);

        answer.countDown();
        File saved = new File(app.getFilesDir(), "data_bundle.json");
        // The late bundle is saved once it arrives. The extra sleep and idle then give any stray
        // result time to post, and no second screen may open.
        AppData.await(() -> AppData.read(saved).contains("Late"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }

    @Test
    public void anUpdateThatAnswersFirstOpensTheStoryboardOnce() throws Exception {
        AppData.save(app, AppData.bundle(1, "Saved", 0, 2_000, null, ""));
        // The fresh answer arrives well before the 2 s delay, so interface 2 opens, and running
        // past the delay must not open anything again.
        server.enqueue(new MockResponse().setBody(AppData.bundle(2, "Fresh", 0, 2_000, null, "")));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppData.await(activity::isFinishing);
        assertOpenedInterface(2);

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(nextStarted());
    }

    @Test
    public void aFailedUpdateOpensTheSavedDataAndIsReportedUnlessTheConnectionFailed() throws Exception {
        AppData.save(app, AppData.bundle(1, "Saved", 0, 60_000, null, ""));
        // A 500 answer is a failed update, so the saved interface 1 opens and the failure is
        // logged.
        server.enqueue(new MockResponse().setResponseCode(500));
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppData.await(activity::isFinishing);
        assertOpenedInterface(1);
        assertTrue(reported());

        ShadowLog.clear();
        // With the server shut down the connection itself fails, so the saved data still opens but
        // nothing is logged.
        server.shutdown();
        activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppData.await(activity::isFinishing);
        assertOpenedInterface(1);
        assertFalse(reported());
    }
}
