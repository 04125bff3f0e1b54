package cynelia.com.occasio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.api.retrofit.requests.DataBundleResult;
import cynelia.com.occasio.data_management.DataManager;
import cynelia.com.occasio.logging.Logger;
import cynelia.com.occasio.notification.Notification;
import cynelia.com.occasio.notification.NotificationIntentKeys;
import cynelia.com.occasio.notification.NotificationManager;
import cynelia.com.occasio.permissions.RequirementType;
import cynelia.com.occasio.storyboard.StoryboardInterface;
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment;
import cynelia.com.occasio.ui.presentation.interface_objects.Parent;
import cynelia.com.occasio.utils.ActivityRunnable;

/**
 * The "loading" Activity shown to the user upon launch
 */
public class LoadingActivity extends AppCompatActivity implements Parent, DataManager.UpdateListener {

    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // The permission request and data load start on a fresh launch; a recreated activity takes
        // over a load that had begun. Intent data below is handled either way.
        if (savedInstanceState == null){

            // When permissions are needed, loading waits for onRequestPermissionsResult. That
            // continues whatever the grant results.
            if (BaseOccasioApplication.getPermissionsManager().needsRequest(this, RequirementType.IMMEDIATELY)){
                BaseOccasioApplication.getPermissionsManager().requestPermission(this, RequirementType.IMMEDIATELY);
            } else {
                decideLoadApproach();
            }

        } else if (savedInstanceState.getBoolean("loading")) {
            decideLoadApproach();
        }

        BaseOccasioApplication.getContext().handleData(getIntent().getData());

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loading", loading);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        BaseOccasioApplication.getContext().handleData(intent.getData());
    }

    /**
     * Continues the normal load flow
     *
     * @param requestCode the permission request's request code
     * @param permissions the permissions that were requested
     * @param grantResults the results of the permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        decideLoadApproach();
    }

    /**
     * Decides how to load data and executes that approach
     *
     * If the app is "globally overdue" (if enough time has passed) to check the server for new data,
     * that check is made. If it succeeds or fails, or if no check is necessary, the saved data is
     * loaded
     */
    private void decideLoadApproach(){

        loading = true;
        // Three paths can open the storyboard: update success, update failure, and the delayed
        // runnable. Whichever comes first wins. The isFinishing check turns the later calls into
        // no-ops.
        if (BaseOccasioApplication.getGlobalProperties().shouldUpdateData()){ //if server check is necessary

            Log.d("LoadingActivity", "decideLoadApproach - DataUpdateTask");
            // This activity is the listener, so onUpdateSuccess or onUpdateFailure follows.
            DataManager.getInstance().startUpdate(this, false);
            // The timeout keeps a slow server from holding the user on this screen. The saved data
            // is used once the delay runs out.
            new Handler().postDelayed(new ActivityRunnable<LoadingActivity>(this) {
                @Override
                public void run(LoadingActivity target) {
                    Log.d("LoadingActivity", "ListeningRunnable - DataLoadTask");
                    proceedToStoryboard(); //after 'x' amount of time, load the saved data
                }
            },  BaseOccasioApplication.getGlobalProperties().getLoadDelay()); //how many milliseconds to wait before loading saved data

        } else { //if no server check is necessary, just load the data that's been saved
         
            Log.d("LoadingActivity", "decideLoadApproach - DataLoadTask");
            proceedToStoryboard();

        }

    }

    /**
     * Opens the app's Storyboard
     */
    private void proceedToStoryboard(){
        // Guards against repeat calls once finish() has run, so the storyboard starts at most once
        // per activity, and against a destroyed instance's late update or delay.
        if (!isFinishing() && !isDestroyed()) {
            // A notification carried by the launch intent is handled before the storyboard starts.
            if (getIntent().hasExtra(NotificationIntentKeys.NOTIFICATION_EXTRA)) { //if a push notification is being delivered here
                NotificationManager.getInstance().handleNotification(getIntent().<Notification>getParcelableExtra(NotificationIntentKeys.NOTIFICATION_EXTRA)); //handle it
            }
            BaseOccasioApplication.getStoryboard().start(this); //opens the Storyboard
            finish();
        }
    }

    /**
     * Called after new data is successfully downloaded
     */
    @Override
    public void onUpdateSuccess() {
        Log.d(getClass().getSimpleName(), "onUpdateSuccess");
        proceedToStoryboard();
    }

    /**
     * Called when there is an error downloading new data
     */
    @Override
    public void onUpdateFailure(DataBundleResult.Unsuccessful error) {
        UpdateFailureException exception = new UpdateFailureException(error.getThrowable());
        // Reporting depends on shouldReport. Loading continues with saved data either way.
        if (error.shouldReport())
            Logger.logException(exception);
        Log.d(getClass().getSimpleName(), "onUpdateFailure", exception);
        proceedToStoryboard();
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
    public InterfaceFragment getInterfaceFragment() {
        // This activity hosts no interface, push fragment, modal or storyboard interface, so those
        // getters return null.
        return null;
    }

    @Override
    public PushFragment getPushFragment() {
        return null;
    }

    @Override
    public ModalActivity getModalActivity() {
        return null;
    }

    @Override
    public StoryboardInterface getStoryboardInterface() {
        return null;
    }

    public static class UpdateFailureException extends Exception {
        public UpdateFailureException(Throwable cause){
            super(cause);
        }
    }

}
