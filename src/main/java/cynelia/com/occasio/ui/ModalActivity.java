/*
 * Hosts a modal as a stack of interface content inside one PushFragment, whose tag is
 * "PUSH_FRAGMENT_TAG" plus the modal id taken from the launching intent. On creation it sets the
 * layout, registers with the notification manager, attaches itself to the SegueManager under that
 * id, asks Firebase for the instance token, and on a fresh start adds the initial PushFragment for
 * the target interface. Back presses and activity results go to the PushFragment and SegueManager,
 * and a received token is stored, sent and passed to the JavaScript environment.
 */
package cynelia.com.occasio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cynelia.com.occasio.R;
import cynelia.com.occasio.actions.segue.SegueConnections;
import cynelia.com.occasio.actions.segue.manager.SegueManager;
import cynelia.com.occasio.api.retrofit.requests.APIPushToken;
import cynelia.com.occasio.io.types.data.individual.Text;
import cynelia.com.occasio.javascript.JavaScriptEnvironment;
import cynelia.com.occasio.logging.Logger;
import cynelia.com.occasio.notification.NotificationManager;
import cynelia.com.occasio.storyboard.EventContext;
import cynelia.com.occasio.storyboard.StoryboardInterface;
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment;
import cynelia.com.occasio.ui.presentation.interface_objects.Parent;
import cynelia.com.occasio.utils.DeviceChecks;
import cynelia.com.occasio.utils.LazyLoader;
import cynelia.com.occasio.variables_scope.VariableScope;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * An Activity that shows a Modal
 */
public class ModalActivity extends DelegateActivity implements Parent {

    /**
     * The id comes from the launching intent and is -1 when the extra is missing; the fragment
     * tag, getModalActivityId and the SegueManager attachment all go through this loader, so they
     * agree on one id.
     */
    private final LazyLoader<Integer> activityIdLoader = new LazyLoader<Integer>() {
        @Override
        protected Integer getInstanceOf() {
            return getIntent().getIntExtra("MODAL_ACTIVITY_EXTRA_MODAL_ACTIVITY_ID", -1);
        }
    };

    private void registerForNotifications(){
        NotificationManager.getInstance().register(this);
    }

    /**
     * Nothing happens on devices without push support; any failure, including a failed task whose
     * getResult throws, is logged and skips every later step.
     */
    private void onPushTokenReceived(Task<InstanceIdResult> task){

        if (DeviceChecks.isPushSupported()) { //if push notifications are supported by the device

            try {

                InstanceIdResult instanceIdResult = task.getResult();
                String token = instanceIdResult.getToken();

                Log.d("InterfaceActivity", "Refreshed token");

                // The token is saved in the app's private preferences with the sent flag cleared,
                // then the send is posted to the main thread.
                SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                edit.putString("SP_GCM_ID", token);
                edit.putBoolean("SP_SENT_GCM_TOKEN", false);
                edit.apply();

                new Handler(Looper.getMainLooper()).post(new Runnable() { //send the refreshed token on the main thread
                    @Override
                    public void run() {
                        APIPushToken.sendPushToken();
                    }
                });

                // Scripts receive the token as the DeviceToken variable of the event's scope when
                // the named JavaScript event runs.
                VariableScope scope = new VariableScope();
                scope.setVariableValueForName("DeviceToken", new Text(token));
                JavaScriptEnvironment.getInstance().run("didRegisterPushNotificationToken", new EventContext(this, scope), new Object[0]);

            } catch (Exception e) {

                Logger.logException(e);

            }

        }

    }

    /**
     * An intent without the extra counts as not initial, so this returns true unless the launcher
     * set the flag.
     */
    public boolean isNotInitialModal(){
        return !getIntent().getBooleanExtra("MODAL_ACTIVITY_EXTRA_IS_INITIAL", false);
    }

    public int getModalActivityId(){
        return activityIdLoader.get();
    }

    @Override
    public PushFragment getPushFragment() {
        // Looks up the fragment by the same tag onCreate gave it, e.g. id 3 gives
        // "PUSH_FRAGMENT_TAG3"; it is null before the transaction has been committed.
        return (PushFragment) getSupportFragmentManager().findFragmentByTag("PUSH_FRAGMENT_TAG" + getModalActivityId());
    }

    /**
     * Only an ungranted permission is requested; the answer arrives in onRequestPermissionsResult
     * with the given request code.
     */
    public void requestPermissionIfNeeded(String permission, int requestCode){
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The connections returned by a finished activity are read before the SegueManager handles
        // the result; a cancelled result with no data passes null.
        SegueConnections connections = data != null ? data.<SegueConnections>getParcelableExtra("MODAL_ACTIVITY_EXTRA_RESULT_CONNECTIONS") : null;
        SegueManager.getInstance().handleActivityResult(this, requestCode, connections);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        PushFragment pushFragment = getPushFragment();
        // When the PushFragment consumes the back press nothing else happens; otherwise the
        // SegueManager steps back before the default behaviour finishes the activity.
        if (pushFragment == null || !pushFragment.consumesBackPress()) {
            SegueManager.getInstance().goBack();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the fragment transaction below, because it supplies the
        // base_container the fragment is placed into.
        setContentView(R.layout.activity_interface);
        registerForNotifications();
        SegueManager.getInstance().attach(this, activityIdLoader.get());
        // Passing the activity as the first argument scopes the listener to this activity, so the
        // Tasks API removes it when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this, new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                onPushTokenReceived(task);
            }
        });

        // Only a fresh start adds the initial fragment; after recreation the fragment manager
        // restores the existing one under the same tag, and adding another would stack a
        // duplicate.
        if (savedInstanceState == null){

            int targetInterfaceId = getIntent().getIntExtra("MODAL_ACTIVITY_EXTRA_TARGET_STORYBOARD_INTERFACE_ID", -1); //the ID of the Modal to display
            SegueConnections connections = getIntent().getParcelableExtra("MODAL_ACTIVITY_EXTRA_CONNECTIONS");
            PushFragment initialPushFragment = PushFragment.newInstance("PUSH_FRAGMENT_TAG" + getModalActivityId(), targetInterfaceId, connections); //build the initial PushFragment
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.base_container, initialPushFragment, "PUSH_FRAGMENT_TAG" + getModalActivityId()) //add the PushFragment to the Activity
                    .commit();

        }

    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // A new intent delivered to this running instance registers it with the notification
        // manager again.
        registerForNotifications();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public ModalActivity getModalActivity() {
        return this;
    }

    @Override
    public InterfaceFragment getInterfaceFragment() {
        return null;
    }

    @Override
    public StoryboardInterface getStoryboardInterface() {
        return null;
    }

}
