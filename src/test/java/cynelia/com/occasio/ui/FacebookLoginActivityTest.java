/*
 * Checks FacebookLoginActivity and its LoginCallbackHub. The activity starts the Facebook login
 * with the permissions from its "EXTRA_FB_PERMISSIONS" extra and closes only after the login
 * result has been handled. The hub passes each result to every registered callback. The hub is
 * obtained through getInstance() and is not reset between tests, so tearDown removes both
 * listeners after each one.
 */
package cynelia.com.occasio.ui;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cynelia.com.occasio.ui.FacebookLoginActivity.LoginCallbackHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {

    /**
     * Records each callback as a string, so the order and number of calls compare as a list.
     */
    static class Listener implements FacebookCallback<LoginResult> {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onSuccess(LoginResult result) {
            heard.add("success");
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onError(FacebookException error) {
            heard.add("error: " + error.getMessage());
        }
    }

    private final Listener first = new Listener(), second = new Listener();

    @After
    public void tearDown() {
        LoginCallbackHub.getInstance().removeCallback(first);
        LoginCallbackHub.getInstance().removeCallback(second);
    }

    private FacebookLoginActivity start(String... permissions) {
        Intent intent = new Intent().putExtra("EXTRA_FB_PERMISSIONS", permissions);
        return Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
    }

    @Test
    public void logsInWithTheRequestedPermissionsAndClosesOnceTheResultIsHandled() {
        LoginCallbackHub.getInstance().addCallback(first);
        FacebookLoginActivity activity = start("email", "public_profile");
        // The login is started for a result, and the started intent carries the requested
        // permissions as a string list.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("email", "public_profile"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));

        // A result under request code 7 leaves the screen open, so a result the login didn't ask
        // for doesn't close it.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        // receiveResult answers under the request code the login was started with, so the hub
        // reports success and the screen closes.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("success"), first.heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoPermissionsEveryListenerGetsTheErrorAndTheScreenCloses() {
        LoginCallbackHub.getInstance().addCallback(first);
        LoginCallbackHub.getInstance().addCallback(second);
        // An empty permissions array fails before any login starts, and every listener gets the
        // same error.
        FacebookLoginActivity activity = start();
        assertEquals(List.of("error: No requested permissions"), first.heard);
        assertEquals(first.heard, second.heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHubNotifiesEachListenerOnceUntilItIsRemoved() {
        LoginCallbackHub hub = LoginCallbackHub.getInstance();
        // Adding the same listener twice still yields one call per event, and removing a listener
        // stops only its own calls.
        hub.addCallback(first);
        hub.addCallback(first);
        hub.addCallback(second);
        // The hub is driven directly as a FacebookCallback, with no activity involved.
        hub.onSuccess(new LoginResult());
        hub.removeCallback(second);
        hub.onCancel();
        assertEquals(List.of("success", "cancel"), first.heard);
        assertEquals(List.of("success"), second.heard);
    }
}
