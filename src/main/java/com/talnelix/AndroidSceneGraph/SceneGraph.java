/*
 * Hosts a native AR scene inside a Fragment and connects it to Android screens, intents and
 * storage. onCreateView reads the arguments, inflates a layout whose resources are looked up by
 * name in the host package, and wires one shared click handler; it then calls begin, which sets up
 * the native library, builds the GL controller, adds the camera preview and MySurface to mLayout,
 * and creates the Module. The public callbacks mostly post their work to the UI thread with
 * runOnUiThread before touching views or starting activities. Child activity results come back
 * through onActivityResult and are told apart by four request codes. Package events and host
 * messages are broadcast with LocalBroadcastManager, and history and favourite lookups run in
 * AsyncTasks.
 */
package com.talnelix.AndroidSceneGraph;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnelix.Base64;
import com.talnelix.ConfigChooser;
import com.talnelix.GifShareActivity;
import com.talnelix.JavaScriptContext;
import com.talnelix.MySurface;
import com.talnelix.PermissionsActivity;
import com.talnelix.SaveToDevice;
import com.talnelix.SharingManager;
import com.talnelix.SnapshotShareActivity;
import com.talnelix.StatsManager;
import com.talnelix.VideoDisplay;
import com.talnelix.history.HistoryActivity;
import com.talnelix.history.HistoryManager;
import com.talnelix.history.TouchEntryParam;
import com.talnelix.history.TouchEntryTask;
import com.talnelix.module.Module;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single onClick handles every button by comparing the clicked view's id with ids resolved at
 * runtime. onPrepared starts mVideoView once its media is ready.
 */
public class SceneGraph extends Fragment implements View.OnClickListener, MediaPlayer.OnPreparedListener {
    /**
     * Keys read from getArguments() in onCreateView; when there is no bundle, or a key is absent,
     * the field defaults apply.
     */
    public static final String ARGUMENT_DEFAULT_BAR_COLOR = "barColor";
    public static final String ARGUMENT_SHOW_RESCAN_BUTTON = "rescanButton";
    public static final String ARGUMENT_SHOW_FAVORITE_BUTTON = "favoriteButton";
    public static final String ARGUMENT_SHOW_HISTORY_BUTTON = "historyButton";
    public static final String ARGUMENT_SHOW_FULL_SCREEN = "showFullScreen";
    public static final String ARGUMENT_AGE_GATE = "ageGate";
    public static final String ARGUMENT_SHOW_AR_WARNING = "showARWarning";
    public static final String ARGUMENT_HOST_APP_DATA = "hostAppData";

    /**
     * Extras read from the HistoryActivity result under REQUESTCODE_RECENTS; the method is an int
     * that goes through HistoryType.fromInt, with 0 as the default.
     */
    public static final String EXTRA_LAUNCH_DEEP_LINK = "launchDeepLink";
    public static final String EXTRA_LAUNCH_DEEP_LINK_METHOD = "launchDeepLinkMethod";

    // Private stuff
    private Activity mActivity = null;
    /**
     * The "erArView" container from the inflated layout. begin adds the camera preview and the GL
     * surface to it, so it must be set before begin runs.
     */
    private FrameLayout mLayout = null;
    /**
     * Created in begin and null until then, which is why onResume, hideKeyboard, showKeyboard and
     * setModule check it.
     */
    private MySurface mSurf = null;
    private VideoView mVideoView = null;
    /**
     * Only created when useCamera2() is false; otherwise it stays null and is passed to MySurface
     * as null.
     */
    private SurfaceView mCameraPreview = null;

    /**
     * View ids resolved by name with Resources.getIdentifier, which returns 0 for a name the host
     * package lacks.
     */
    private int mRescanId = 0;
    private int mPhotoId = 0;
    private int mGifId = 0;
    private int mSwitchCameraId = 0;
    private int mTorchId = 0;
    private int mToolbarOpenId = 0;
    private int mToolbarCloseId = 0;
    private int mToolbarId = 0;
    private int mLeftButtonId = 0;
    private int mActionBarId = 0;
    private int mInfoId = 0;

    private int mHistoryId = 0;
    private int mFavoriteId = 0;

    // UI stuff
    private int mOverlayId = 0;
    private int mOverlayDismissButtonId = 0;
    private int mLogoImageId = 0;
    private int mLodgeImageUKId = 0;
    private int mLodgeImageDEId = 0;

    /**
     * Drawable ids that updateFavoriteButton swaps between depending on whether the current link
     * is a favourite.
     */
    private int mFavoriteIconResource = 0;
    private int mFavoriteOnIconResource = 0;

    private ImageButton mRescan = null;
    private ImageButton mPhoto = null;
    private ImageButton mGif = null;
    private ImageButton mSwitchCamera = null;
    private ImageButton mTorch = null;
    private ImageButton mToolbarOpen = null;
    private ImageButton mToolbarClose = null;
    private View mToolbar = null;
    private boolean mToolbarIsOpen = false;
    private ImageButton mLeftButton = null;
    private View mActionBar = null;
    private ImageButton mInfo = null;
    private ImageButton mHistory = null;
    private ImageButton mFavorite = null;

    private ImageView mLogoImage = null;
    private ImageView mLogoView = null;

    private View mOverlay = null;
    private Button mOverlayDismissButton = null;

    /**
     * Used when updateToolbar is given no colour. It can be overridden by
     * ARGUMENT_DEFAULT_BAR_COLOR, and mCurrentBarColor is reset to it on every toolbar update.
     */
    private int mDefaultBarColor = Color.rgb(0x02, 0x6B, 0xB8);
    /**
     * Colour last applied to the action bar; it is also passed to custom tabs and to
     * HistoryActivity.
     */
    private int mCurrentBarColor = mDefaultBarColor;

    /**
     * While true, onPause and onResume leave mSurf alone; endVideo clears it.
     */
    private boolean mViewingVideo = false;

    /**
     * Module supplied by setModule. Together with mHasInitialised it makes create run once: begin
     * calls it if the module is already set, and setModule calls it if begin already ran.
     */
    private Module mModule = null;
    private boolean mHasInitialised = false;

    /**
     * -1 means no custom icon: the default close drawable is shown and, with no target set, a tap
     * finishes the activity.
     */
    private int mLeftMenuButtonResource = -1;
    private OnLeftMenuButton mLeftMenuButtonTarget = null;

    private OnUILoaded mUILoadedTarget = null;

    private boolean mShowHistoryButton = true;
    private boolean mShowFavoriteButton = true;
    private boolean mShowRescanButton = true;

    /**
     * Holds the fullscreen state currently applied to the views, so updateFullscreenMode only
     * changes them when mInHeadsetMode or mShowFullScreen flips the result.
     */
    private boolean mInFullscreenMode = false;
    private boolean mShowFullScreen = false;
    private boolean mInHeadsetMode = false;
    private boolean mAgeGate = false;

    /**
     * Set by rescanToLink so that the next onCreateView passes closeFirst=false to begin;
     * onCreateView resets it to false.
     */
    private boolean mIsRescanToLink = false;

    /**
     * Actions broadcast through LocalBroadcastManager, so only receivers in this app process get
     * them.
     */
    public static final String ACTION_PACKAGE_LOADED  = "com.talnelix.AndroidSceneGraph.PACKAGE_LOAD";
    public static final String ACTION_NO_PACKAGE      = "com.talnelix.AndroidSceneGraph.NO_PACKAGE";
    public static final String EXTRA_PACKAGE_LOADED_DEEP_LINK = "deepLink";
    public static final String EXTRA_PACKAGE_LOADED_METADATA_URL = "metadataUrl";

    public static final String ACTION_HOST_MESSAGE    = "com.talnelix.AndroidSceneGraph.HOST_MESSAGE";
    public static final String EXTRA_HOST_MESSAGE     = "message";

    /**
     * Last deep link and metadata URL reported by onPackageLoaded; toggleFavorite uses them and
     * they stay empty until the first load.
     */
    private String mCurrentMetadataUrl = "";
    private String mCurrentDeepLink    = "";

    /**
     * Custom Tabs extras set by their key strings; a session extra, even a null one, asks a
     * supporting browser to open the URL as a custom tab.
     */
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUESTCODE_RECENTS = 1;
    private static final int REQUESTCODE_SNAPSHOT = 2;
    private static final int REQUESTCODE_SHARINGMANAGER = 3;
    private static final int REQUESTCODE_AUDIOPERMISSION = 4;

    private String mHostAppData = "";

    private boolean mShowARWarning = false;

    /**
     * Built with this fragment and request code 3, so results from the activities SharingManager
     * starts come back here and are handed to onActivityFinish.
     */
    private SharingManager mSharingManager = new SharingManager(this, REQUESTCODE_SHARINGMANAGER);

    /**
     * Arguments of the latest saveSnapshot call, stored so performSnapshotSave can read them.
     */
    private byte[] mSnapshotData = null;
    private int mSnapshotDataW = 0;
    private int mSnapshotDataH = 0;
    private int mSnapshotDataOrientation = 0;
    private String mSnapshotDataSubject = "";
    private String mSnapshotDataMessage = "";
    private boolean mSnapshotDataSocialEnabled = false;
    private boolean mSnapshotDataGlobal13Requred = false;
    private HashMap mShapshotDataAges = null;

    // Persisted stuff
    private boolean mAudioPermissionCheckComplete = false;
    private boolean mHasRequestAudioPermission = false;


    /**
     * Lets the host replace the left button's default finish-the-activity behaviour.
     */
    public interface OnLeftMenuButton {
        void onLeftMenuButton();
    }

    /**
     * Lets the host be told when onUILoaded fires.
     */
    public interface OnUILoaded {
        void onUILoaded();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * configuration arrives through arguments and setters instead.
     */
    public SceneGraph() {

    }

    /**
     * Starts VideoDisplay with the URL under "videourl". launchVideo posts this to the UI thread.
     */
    private void doStartVideo(String url) {
        Intent intent = new Intent(getActivity(), VideoDisplay.class);
        intent.putExtra("videourl", url);
        startActivity(intent);
    }

    // Callback from Module
    public void addContact(final String firstName, final String lastName, final String emailAddress, final String phoneNumber, final String middleName, final String nickname, final String prefix, final String mobileNumber, final String homeNumber, final String workNumber, final String organization, final String websiteUrl, final String postalStreet1, final String postalStreet2, final String postalCity, final String postalState, final String postalZIP, final String postalCountry) {
        // Add a contact with name / email address via intent
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Name is first plus last with one space, and the last name is dropped when empty:
                // "Ada","Lovelace" gives "Ada Lovelace", "Ada","" gives "Ada". Every String
                // parameter read here must be non-null, since length() is called on it.
                String fullName = firstName;

                if (lastName.length() > 0) {
                    fullName += " " + lastName;
                }

                // ACTION_INSERT on the contacts URI opens the contacts app's editor already filled
                // in; nothing is stored until the user saves there.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName);

                // The email extra is always added, even when it is an empty string.
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailAddress);

                // Extra data rows sent under Insert.DATA. Each ContentValues is one row whose
                // MIMETYPE tells the provider what kind of data it holds.
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();

                if (organization.length() > 0) {
                    ContentValues organizationValues = new ContentValues();
                    organizationValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    organizationValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organization);
                    data.add(organizationValues);
                }

                // The general phone number is stored as TYPE_OTHER with the label "Main". The
                // home, mobile and work numbers below get their own typed rows, and empty values
                // are skipped.
                if (phoneNumber.length() > 0) {
                    ContentValues phoneValues = new ContentValues();
                    phoneValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Main");
                    data.add(phoneValues);
                }

                if (homeNumber.length() > 0) {
                    ContentValues phoneValues = new ContentValues();
                    phoneValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, homeNumber);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    data.add(phoneValues);
                }

                if (mobileNumber.length() > 0) {
                    ContentValues phoneValues = new ContentValues();
                    phoneValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    data.add(phoneValues);
                }

                if (workNumber.length() > 0) {
                    ContentValues phoneValues = new ContentValues();
                    phoneValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, workNumber);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    data.add(phoneValues);
                }

                if (websiteUrl.length() > 0) {
                    ContentValues websiteValues = new ContentValues();
                    websiteValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    websiteValues.put(ContactsContract.CommonDataKinds.Website.URL, websiteUrl);
                    websiteValues.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
                    data.add(websiteValues);
                }

                // Postal address, in one line
                ArrayList<String> addressFullLine = new ArrayList<String>();

                if (postalStreet1.length() > 0) {
                    addressFullLine.add(postalStreet1);
                }

                if (postalStreet2.length() > 0) {
                    addressFullLine.add(postalStreet2);
                }

                if (postalCity.length() > 0) {
                    addressFullLine.add(postalCity);
                }

                if (postalState.length() > 0) {
                    addressFullLine.add(postalState);
                }

                if (postalZIP.length() > 0) {
                    addressFullLine.add(postalZIP);
                }

                if (postalCountry.length() > 0) {
                    addressFullLine.add(postalCountry);
                }

                StringBuilder addrFull = new StringBuilder();

                int addrLines = addressFullLine.size();

                for (int i = 0; i < addrLines; i++) {
                    String s = addressFullLine.get(i);

                    addrFull.append(s);

                    // The separator goes only between entries, so there is no trailing comma; with
                    // no parts the line is "".
                    if (i < (addrLines - 1)) {
                        addrFull.append(", ");
                    }
                }

                // The postal row is always added, even when every address part is empty.
                ContentValues postalAddress = new ContentValues();
                postalAddress.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.DATA, addrFull.toString());

                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, postalStreet1);
                // The second street line is stored in the NEIGHBORHOOD column.
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, postalStreet2);
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, postalCity);
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, postalState);
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalZIP);
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, postalCountry);

                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                postalAddress.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "Main");
                data.add(postalAddress);

                intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

                startActivity(intent);
            }
        });
    }

    // Callback from Module
    @SuppressLint({ "NewApi", "InlinedApi" })
    public void addToCalendar(final long startSeconds, final long endSeconds, final boolean allDay, final String title, final String description, final String location, final String recurrence) {
        // Add a calender entry via intent
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Start and end arrive in seconds and the intent wants milliseconds, so 90 becomes
                // 90000.
                try {
                    Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startSeconds * 1000).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endSeconds * 1000).putExtra(Events.ALL_DAY, allDay).putExtra(Events.TITLE, title).putExtra(Events.DESCRIPTION, description).putExtra(Events.EVENT_LOCATION, location);

                    // An RRULE is only added when a recurrence string is given.
                    if (recurrence.length() > 0) {
                        intent.putExtra(Events.RRULE, recurrence);
                    }

                    // When no app handles the insert intent, startActivity throws; the catch below
                    // shows an alert instead of crashing.
                    startActivity(intent);
                } catch (Exception e) {
                    // couldn't add an event - fail gracefully
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                    alert.setTitle("Add Calendar Entry");
                    alert.setMessage("Your phone doesn't support adding calendar entries from apps.");
                    alert.setNeutralButton("OK", null);
                    alert.create().show();
                }
            }
        });
    }

    /**
     * Lets the caller poll whether the audio permission flow has finished; it does not say whether
     * permission was granted.
     */
    public boolean audoPermissionRequestComplete() {
        return mAudioPermissionCheckComplete;
    }

    /**
     * The order matters: native setup, optional close, key and native create, controller
     * construction, prepare and activity registration, then the views, the module and the key
     * check. The surface can only be added after the controller and activity are registered.
     */
    public void begin(String[] extensions, boolean closeFirst) {
        // onCreateView assigns mHostAppData just before calling begin, so this holds the current
        // argument value.
        String hostData = mHostAppData;

        com.talnelix.SceneGraph.initialize(mActivity.getApplicationContext(), "Zappar");

        // Called on every begin, before the optional close and before native create.
        nativeContextLoss();

        if (closeFirst) {
            closePackage();
        }

        // Falls back to an empty key, so nativeOnCreate still runs when the manifest lookup fails.
        byte[] apiKey = new byte[0];

        try {
            ApplicationInfo ai;
            ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Base64 key from the manifest meta-data. A missing bundle, or a decode failure, lands
            // in the catch, which only logs.
            String base64Key = bundle.getString("com.zappar.embed.API_KEY");
            apiKey = Base64.decode(base64Key, 0);
        } catch (Exception e) {
            Log.e("ASG", "Unable to find API key in your manifest");
        }

        nativeOnCreate(mActivity.getPackageName(), apiKey);

        // StatsManager state is static, so it is set up and the session started once per process,
        // not once per fragment.
        if (StatsManager.isInited() == false) {
            StatsManager.init("MyChoice", "3.2");
            StatsManager.appSessionStart();
        }

        // OpenGL ES 2
        int glversion = 2;

        constructController(glversion);

        com.talnelix.SceneGraph.prepare(mActivity.getApplicationContext(), "Zappar", hostData);
        nativeSetActivity(mActivity);
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Without camera2 a 1x1 SurfaceView is added for the preview before the GL surface. A
        // FrameLayout draws its children in the order added, so the preview sits underneath.
        if (com.talnelix.SceneGraph.useCamera2() == false) {
            // Use old camera
            mCameraPreview = new SurfaceView(mActivity);
            mCameraPreview.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            mLayout.addView(mCameraPreview);
        }

        // Custom GLES2
        Log.d("GLQUERY", "GLVersion selected : " + glversion);
        // MySurface gets the preview view, which is null when camera2 is in use.
        mSurf = new MySurface(mActivity, mCameraPreview, glversion);
        mLayout.addView(mSurf);

        // Create module if we have one
        if ((mModule != null) && (mHasInitialised == false)) {
            mHasInitialised = true;
            mModule.create();
        }

        nativePerformUpdateToolbar();

        // Check the key matches the package
        if (!nativeAPIOK()) {
            try {
                ApplicationInfo ai;
                ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle("Invalid API Key");
                alert.setMessage("The key provided: " + bundle.getString("com.zappar.embed.API_KEY") + " does not match the package name: " + mActivity.getPackageName());
                alert.setNeutralButton("OK", null);
                alert.create().show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Used by begin when closeFirst is true and by the close action in launchUrl.
     */
    public void closePackage() {
        nativeClearResources();
    }

    public void constructController(int glVersion) {
        nativeConstructStandardController(glVersion);
    }

    // Callback from Module
    public void editText(final String title, final String text, final String existing, final int maxlength, final boolean profanityFilter) {
        // Do a native edit text popup
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Pauses the GL surface while the dialog is open. Each way of closing it (OK,
                // Cancel, or back / touch outside) resumes it again.
                mSurf.onPause();

                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                alert.setTitle(title);
                alert.setMessage(text);

                // Set an EditText view to get user input
                final EditText input = new EditText(mActivity);
                input.setText(existing);

                // A negative maxlength means no limit; 0 blocks all input.
                if (maxlength >= 0) {
                    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxlength) });
                }

                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSurf.onResume();

                        // Reading the text, filtering and the native call are handed to
                        // mSurf.queueEvent after the surface resumes, instead of running on this
                        // UI callback.
                        mSurf.queueEvent(new Runnable() {

                            @Override
                            public void run() {
                                String value = input.getText().toString();

                                // Two case-insensitive passes: part-word patterns first, then
                                // whole words, and each match becomes "*#%!". For example, if
                                // "abc" matched, "xabcx" would become "x*#%!x". The pattern text
                                // comes Base64-encoded from native code.
                                if (profanityFilter) {
                                    // Take out any likely swear words
                                    int flags = Pattern.CASE_INSENSITIVE;

                                    byte[] partWordRegexData = Base64.decode(nativeGetPartWordRegex(), 0);
                                    // new String(byte[]) decodes with the platform default
                                    // charset, which is UTF-8 on Android.
                                    String partWordRegex = new String(partWordRegexData);

                                    // Take out some juicy sub-strings
                                    Pattern partPattern = Pattern.compile(partWordRegex, flags);
                                    Matcher partMatcher = partPattern.matcher(value);
                                    value = partMatcher.replaceAll("*#%!");

                                    byte[] wordRegexData = Base64.decode(nativeGetWordRegex(), 0);
                                    String wordRegex = new String(wordRegexData);

                                    // And some complete words
                                    Pattern wordPattern = Pattern.compile(wordRegex, flags);
                                    Matcher wordMatcher = wordPattern.matcher(value);
                                    value = wordMatcher.replaceAll("*#%!");
                                }

                                nativePerformEditText(value, false);
                            }
                        });

                    }
                });

                // Cancel sends an empty string with cancelled=true, so native code can tell it
                // apart from an accepted empty value.
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSurf.onResume();
                        nativePerformEditText("", true);
                    }
                });

                // Back and touch-outside dismissals reach this listener and are treated the same
                // as Cancel; the button handlers cover the other paths.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSurf.onResume();
                        nativePerformEditText("", true);
                    }
                });

                alert.show();
            }
        });

    }

    /**
     * Requires a current mVideoView. It stops playback and removes the view before showing and
     * resuming the GL surface, then drops the reference.
     */
    public void endVideo() {
        mVideoView.stopPlayback();
        mLayout.removeView(mVideoView);
        mSurf.setVisibility(View.VISIBLE);
        mViewingVideo = false;
        mSurf.onResume();
        mVideoView = null;
    }

    // Callback from Module
    public Activity getIActivity() {
        // Returns the fragment's current activity, which is null while detached.
        return this.getActivity();
    }

    public JavaScriptContext getJavaScriptContext() {
        // Creates a new JavaScriptContext on each call; none is cached.
        return new JavaScriptContext(mActivity);
    }

    public SharingManager getSharingManager() {
        return mSharingManager;
    }

    // Callback from Module
    @SuppressLint("InlinedApi")
    public boolean hasMultiTouch() {
        PackageManager pm = mActivity.getPackageManager();

        // True only when the device reports distinct multitouch, meaning two independent touch
        // points can be tracked.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing before begin has created the surface.
     */
    public void hideKeyboard() {
        if (mSurf != null) {
            mSurf.hideKeyboard();
        }
    }

    // Callback from module
    public void launchUrl(final int type, final String url) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Type codes: 1 custom tab tinted with the bar colour, 2 internal video, 3 close
                // when the URL starts with "close", 4 plain external VIEW, 5 SaveToDevice, 6
                // streaming video, 7 message to the host app. Any other value does nothing.
                switch (type) {
                case 1:
                    // Launch URL in a custom tab
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(EXTRA_CUSTOM_TABS_SESSION, (String) null);
                    intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, mCurrentBarColor);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    break;
                case 2:
                    // Launch video - internal player
                    launchVideo(url);
                    break;
                case 3:
                    // Close
                    if (url.startsWith("close")) {
                        closePackage();

                        mActivity.finish();
                    }
                    break;
                case 4: {
                    // Launch URL external
                    Intent externalIntent = new Intent();
                    externalIntent.setAction(android.content.Intent.ACTION_VIEW);
                    externalIntent.setData(Uri.parse(url));
                    startActivity(externalIntent);
                }
                    break;
                case 5: {
                    Intent saveToDeviceIntent = new Intent(getActivity(), SaveToDevice.class);
                    saveToDeviceIntent.putExtra("url", url);
                    startActivity(saveToDeviceIntent);
                }
                    break;
                case 6:
                    // Launch streaming video - internal player
                    launchVideo(url + "/streaming.mp4");
                    break;
                case 7: {
                    // Pass message back to host app

                    mActivity.runOnUiThread(new Runnable() {
                        public void run(){
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
                            Intent intent = new Intent(ACTION_HOST_MESSAGE);
                            intent.putExtra(EXTRA_HOST_MESSAGE, url);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    });

                }
                    break;
                }
            }
        });
    }

    /**
     * Posts to the UI thread so callers on other threads can use it.
     */
    public void launchVideo(final String url) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                doStartVideo(url);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUESTCODE_RECENTS) {
            if(resultCode == Activity.RESULT_OK) {
                // Recents results are only used on RESULT_OK and with a non-null deep link.
                // HISTORY maps to Recents and every other history type, including the default 0
                // mapping, maps to Favorites.
                String deepLink = data.getStringExtra(EXTRA_LAUNCH_DEEP_LINK);
                HistoryManager.HistoryType ht = HistoryManager.HistoryType.fromInt(data.getIntExtra(EXTRA_LAUNCH_DEEP_LINK_METHOD, 0));
                Module.LaunchMethod method = (ht == HistoryManager.HistoryType.HISTORY) ? Module.LaunchMethod.Recents : Module.LaunchMethod.Favorites;
                if(deepLink != null) {
                    rescanToLink(deepLink, method);
                }
            }
        } else if (requestCode == REQUESTCODE_SNAPSHOT) {
            // Save and share flags from SnapshotShareActivity; a missing flag counts as false.
            boolean didSave = data.getBooleanExtra("didsave", false);
            boolean didShare = data.getBooleanExtra("didshare", false);

            nativeOnSnapshotCallback(didSave, didShare);
        } else if (requestCode == REQUESTCODE_SHARINGMANAGER) {
            mSharingManager.onActivityFinish();
        } else if (requestCode == REQUESTCODE_AUDIOPERMISSION) {
            // Any result, granted or not, marks the audio check as finished.
            mAudioPermissionCheckComplete = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept for the whole attachment. The window is set to draw its own system
        // bar backgrounds with an opaque status bar, which setStatusBarColor in updateToolbar
        // needs.
        mActivity = activity;
        Window w = activity.getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // The first chain of checks is exclusive; the open-toolbar id matches but does nothing.
        // The left button, info, history/favourite and overlay checks are tested separately after
        // it.
        int vId = v.getId();
        if (vId == mPhotoId) {
            nativeOnPhoto();
        } else if (vId == mGifId) {
            nativeOnGif();
        } else if (vId == mSwitchCameraId) {
            nativeOnSwitchCamera();
        } else if (vId == mTorchId) {
            nativeToggleTorch();
        } else if (vId == mToolbarOpenId) {
        } else if (vId == mRescanId) {
            rescan();
        }

        if (vId == mLeftButtonId) {
            if (mLeftMenuButtonTarget != null) {
                mLeftMenuButtonTarget.onLeftMenuButton();
            } else {
                // Default close button - just close the activity which will close the controller
                mActivity.finish();
            }
        }

        if (vId == mInfoId) {
            openInfo();
        }

        if (vId == mHistoryId) {
            openHistory();
        } else if (vId == mFavoriteId) {
            toggleFavorite();
        }

        // Tapping either the overlay or its dismiss button hides the overlay.
        if ((vId == mOverlayId) || (vId == mOverlayDismissButtonId)) {
            if (mOverlay != null) {
                mOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Decides below whether begin should close the current package first.
        boolean triggerRescan = false;

        String hostAppData = "";

        // Set arguments
        Bundle args = getArguments();

        // With no arguments, all fields keep their defaults and hostAppData stays "".
        if (args != null) {
            mShowHistoryButton = args.getBoolean(ARGUMENT_SHOW_HISTORY_BUTTON, true);
            mDefaultBarColor = args.getInt(ARGUMENT_DEFAULT_BAR_COLOR, mDefaultBarColor);

            mShowFavoriteButton = args.getBoolean(ARGUMENT_SHOW_FAVORITE_BUTTON, true);
            mShowRescanButton = args.getBoolean(ARGUMENT_SHOW_RESCAN_BUTTON, true);
            mShowFullScreen = args.getBoolean(ARGUMENT_SHOW_FULL_SCREEN, false);
            mAgeGate = args.getBoolean(ARGUMENT_AGE_GATE, false);
            mShowARWarning = args.getBoolean(ARGUMENT_SHOW_AR_WARNING, false);

            String hostAppDataArgument = args.getString(ARGUMENT_HOST_APP_DATA);

            if (hostAppDataArgument == null) {
                hostAppData = "";
            } else {
                hostAppData = hostAppDataArgument;
            }
        }

        // The age gate is pushed to SharingManager before any share can start.
        mSharingManager.setAgeGate(mAgeGate);

        // Inflate and assign the controls
        String package_name = mActivity.getPackageName();
        Resources resources = getResources();
        // Resources are found by name in the host package, so the host must define them.
        // getIdentifier returns 0 for a missing name and findViewById then returns null; the
        // rescan, photo, gif, camera, torch, toolbar-open and left buttons are used without null
        // checks, while info, history, favourite and the overlay views are checked.
        View view = inflater.inflate(resources.getIdentifier("erscenegraph", "layout", package_name), container, false);

        mRescanId = resources.getIdentifier("erRescan", "id", package_name);
        mPhotoId = resources.getIdentifier("erPhoto", "id", package_name);
        mGifId = resources.getIdentifier("erGif", "id", package_name);
        mSwitchCameraId = resources.getIdentifier("erSwitchCamera", "id", package_name);
        mTorchId = resources.getIdentifier("erTorch", "id", package_name);
        mToolbarOpenId = resources.getIdentifier("erToolbarOpen", "id", package_name);
        mToolbarCloseId = resources.getIdentifier("erToolbarClose", "id", package_name);
        mToolbarId = resources.getIdentifier("erToolbar", "id", package_name);
        mLeftButtonId = resources.getIdentifier("erLeftButton", "id", package_name);
        mActionBarId = resources.getIdentifier("erActionBar", "id", package_name);
        mInfoId = resources.getIdentifier("erInfo", "id", package_name);
        mHistoryId = resources.getIdentifier("erHistory", "id", package_name);
        mFavoriteId = resources.getIdentifier("erFavorite", "id", package_name);

        mOverlayId = resources.getIdentifier("erOverlay", "id", package_name);

        // Drawables for the logo variants chosen by the host data prefix below.
        mLogoImageId = resources.getIdentifier("minilandstext", "drawable", package_name);
        mLodgeImageUKId = resources.getIdentifier("lodgeuk", "drawable", package_name);
        mLodgeImageDEId = resources.getIdentifier("lodgede", "drawable", package_name);

        mOverlayDismissButtonId = resources.getIdentifier("erOverlayDismissButton", "id", package_name);

        mFavoriteIconResource = resources.getIdentifier("erfavorite", "drawable", package_name);
        mFavoriteOnIconResource = resources.getIdentifier("erfavoriteon", "drawable", package_name);

        mLogoImage = (ImageView)view.findViewById(mLogoImageId);
        mLogoView = (ImageView)view.findViewById(resources.getIdentifier("logoView", "id", package_name));

        mRescan = (ImageButton) view.findViewById(mRescanId);
        mPhoto = (ImageButton) view.findViewById(mPhotoId);
        mGif = (ImageButton) view.findViewById(mGifId);
        mSwitchCamera = (ImageButton) view.findViewById(mSwitchCameraId);
        mTorch = (ImageButton) view.findViewById(mTorchId);
        mToolbarOpen = (ImageButton) view.findViewById(mToolbarOpenId);
        mToolbarClose = (ImageButton) view.findViewById(mToolbarCloseId);
        mToolbar = view.findViewById(mToolbarId);

        mLayout = (FrameLayout) view.findViewById(resources.getIdentifier("erArView", "id", package_name));

        mLeftButton = (ImageButton) view.findViewById(mLeftButtonId);
        mActionBar = view.findViewById(mActionBarId);
        mInfo = (ImageButton)view.findViewById(mInfoId);

        mHistory = (ImageButton)view.findViewById(mHistoryId);
        mFavorite = (ImageButton)view.findViewById(mFavoriteId);

        mOverlay = view.findViewById(mOverlayId);
        mOverlayDismissButton = (Button)view.findViewById(mOverlayDismissButtonId);


        // Assign the listeners
        mRescan.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mGif.setOnClickListener(this);
        mSwitchCamera.setOnClickListener(this);
        mTorch.setOnClickListener(this);
        mToolbarOpen.setOnClickListener(this);

        if (mInfo != null) {
            mInfo.setOnClickListener(this);
        }

        if (mHistory != null) {
            mHistory.setOnClickListener(this);
            mHistory.setVisibility(mShowHistoryButton ? View.VISIBLE : View.GONE);
        }

        if (mFavorite != null) {
            mFavorite.setOnClickListener(this);
        }

        if (mOverlay != null) {
            mOverlay.setOnClickListener(this);

            // The overlay stays visible only when ARGUMENT_SHOW_AR_WARNING was true.
            if (mShowARWarning == false) {
                mOverlay.setVisibility(View.GONE);
            }

        }

        if (mOverlayDismissButton != null) {
            mOverlayDismissButton.setOnClickListener(this);
        }

        // Set image and add OnClickListener
        mLeftButton.setVisibility(View.VISIBLE);

        // With no custom icon, the left button shows the "mythicaclose" drawable.
        if (mLeftMenuButtonResource == -1) {
            int closeButtonId = resources.getIdentifier("mythicaclose", "drawable", package_name);
            mLeftButton.setImageResource(closeButtonId);
        } else {
            mLeftButton.setImageResource(mLeftMenuButtonResource);
        }

        mLeftButton.setOnClickListener(this);

        mHostAppData = hostAppData;

        // The host data prefix picks the logo: "mini" shows one drawable, "lodge" another. A
        // package name containing the string in the check picks the alternate lodge image.
        if (mHostAppData.startsWith("mini")) {
            // Mini app - display logo
            Drawable logoDrawable = resources.getDrawable(mLogoImageId);
            mLogoView.setImageDrawable(logoDrawable);
        }

        if (mHostAppData.startsWith("lodge")) {
            Drawable drawable = resources.getDrawable(mLodgeImageUKId);

            if ((mActivity != null) && mActivity.getPackageName().contains("deutschland")) {
                drawable = resources.getDrawable(mLodgeImageDEId);
            }

            mLogoView.setImageDrawable(drawable);
        }


        // Only a fresh creation that did not follow rescanToLink closes the open package. A
        // restore with saved state, or a rescan to a link, keeps it.
        if (mIsRescanToLink) {
            triggerRescan = false;
        } else if (savedInstanceState != null) {
            triggerRescan = false;
        } else {
            triggerRescan = true;
        }

        // Reset before begin so the flag only affects this one creation.
        mIsRescanToLink = false;
        begin(ConfigChooser.getExtensions(), triggerRescan);

        // Runs after begin; getView() is still null here, so the root of mLayout takes the flags.
        updateFullscreenMode();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Native teardown runs after the Fragment's own onDestroy.
        nativeOnDestroy();
    }

    // Callback from Module
    public void onNoPackage() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Tells receivers in this app that no package is available; the intent carries no
                // extras.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);

                Intent intent = new Intent(ACTION_NO_PACKAGE);
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    // Callback from Module
    public void onPackageLoaded(final String deepLink, final String metadataUrl) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stored on the UI thread before the broadcast, so toggleFavorite acts on this
                // package afterwards.
                mCurrentDeepLink = deepLink;
                mCurrentMetadataUrl = metadataUrl;

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);

                Intent intent = new Intent(ACTION_PACKAGE_LOADED);
                intent.putExtra(EXTRA_PACKAGE_LOADED_DEEP_LINK, deepLink);
                intent.putExtra(EXTRA_PACKAGE_LOADED_METADATA_URL, metadataUrl);
                localBroadcastManager.sendBroadcast(intent);
            }
        });


        // Two background tasks: one touches the history entry for this load, and one checks
        // whether it is already a favourite to set the star icon.
        new TouchEntryTask().execute(new TouchEntryParam(mActivity, metadataUrl, deepLink, HistoryManager.HistoryType.HISTORY, new Date()));
        new EntryExistsTask().execute(new TouchEntryParam(mActivity, metadataUrl, deepLink, HistoryManager.HistoryType.FAVORITES, new Date()));

    }

    @Override
    public void onPause() {
        // While a video is showing, the surface is left as it is.
        if (!mViewingVideo) {
            mSurf.onPause();
        }

        super.onPause();
        // Stats are submitted on every pause.
        StatsManager.submitStats();
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        // Hides the GL surface, starts playback and lays the video out to fill mLayout. It uses
        // mVideoView, so a video view must be set.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSurf.setVisibility(View.INVISIBLE);
                mVideoView.start();
                Log.e("ASG", "Width: " + mVideoView.getWidth() + "x" + mVideoView.getHeight());
                mVideoView.layout(0, 0, mLayout.getWidth(), mLayout.getHeight());
            }
        });
    }

    // Start / stop the MySurface class as appropriate
    @Override
    public void onResume() {
        // The surface is resumed only when no video is showing and begin has created it.
        super.onResume();

        if (!mViewingVideo) {
            if (mSurf != null) {
                mSurf.onResume();
            }
        }
    }

    // Callback from Module
    public void onUILoaded() {
        // Forwarded only if the host registered a target with setOnUILoadedTarget.
        if (mUILoadedTarget != null) {
            mUILoadedTarget.onUILoaded();
        }
    }

    public void openHistory() {
        Intent intent = new Intent(mActivity, HistoryActivity.class);

        // The current bar colour lets HistoryActivity match the action bar.
        intent.putExtra(BaseActivity.EXTRA_BAR_COLOR, mCurrentBarColor);
        // The chosen entry comes back to onActivityResult under REQUESTCODE_RECENTS.
        startActivityForResult(intent, REQUESTCODE_RECENTS);
    }

    public void openInfo() {
        Intent intent = new Intent(mActivity, HowToUseActivity.class);
        startActivity(intent);
    }

    public void performSnapshotSave() {
        // The timestamp pattern gives each file a distinct name, down to milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss-SSS");

        byte[] data = mSnapshotData;
        int w = mSnapshotDataW;
        int h = mSnapshotDataH;
        int orientation = mSnapshotDataOrientation;
        String subject = mSnapshotDataSubject;
        String message = mSnapshotDataMessage;
        boolean socialEnabled = mSnapshotDataSocialEnabled;
        boolean global13Required = mSnapshotDataGlobal13Requred;
        HashMap minAgeForCountry = mShapshotDataAges;

        File filesDir = mActivity.getFilesDir();

        // Returns quietly when there is no internal files directory, and no share screen opens.
        if (filesDir == null) {
            return;
        }

        // One int per output pixel. data must hold at least w*h*4 bytes, read as R,G,B plus a
        // skipped fourth byte, row-major with row width w.
        int[] pixels = new int[w * h];

        Log.w("ASG", "Data size: " + data.length);

        Bitmap originalBitmap;

        // Convert RGBA data to ARGB pixels, rotating as needed
        if (orientation == Surface.ROTATION_180) {
            for (int y = 0; y < w; ++y) {
                for (int x = 0; x < h; ++x) {
                    int r = ((int) data[((x * w) + y) * 4]) & 255;
                    int g = ((int) data[(((x * w) + y) * 4) + 1]) & 255;
                    int b = ((int) data[(((x * w) + y) * 4) + 2]) & 255;
                    // Alpha is forced opaque, so r=0x12, g=0x34, b=0x56 gives 0xff123456.
                    pixels[(y * h) + h - x - 1] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }

            originalBitmap = Bitmap.createBitmap(pixels, h, w, Bitmap.Config.ARGB_8888);
        } else if (orientation == Surface.ROTATION_270) {
            for (int y = 0; y < w; ++y) {
                for (int x = 0; x < h; ++x) {
                    int r = ((int) data[((x * w) + y) * 4]) & 255;
                    int g = ((int) data[(((x * w) + y) * 4) + 1]) & 255;
                    int b = ((int) data[(((x * w) + y) * 4) + 2]) & 255;
                    pixels[((h - 1 - x) * w) + w - 1 - y] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }

            originalBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } else if (orientation == Surface.ROTATION_0) {
            for (int y = 0; y < w; ++y) {
                for (int x = 0; x < h; ++x) {
                    int r = ((int) data[((x * w) + y) * 4]) & 255;
                    int g = ((int) data[(((x * w) + y) * 4) + 1]) & 255;
                    int b = ((int) data[(((x * w) + y) * 4) + 2]) & 255;
                    pixels[((w - 1 - y) * h) + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }

            originalBitmap = Bitmap.createBitmap(pixels, h, w, Bitmap.Config.ARGB_8888);
        } else {
            // Any other orientation copies pixels in place with no rotation, keeping w by h.
            for (int y = 0; y < w; ++y) {
                for (int x = 0; x < h; ++x) {
                    int r = ((int) data[((y + (x * w)) * 4)]) & 255;
                    int g = ((int) data[(((y + (x * w)) * 4) + 1)]) & 255;
                    int b = ((int) data[(((y + (x * w)) * 4) + 2)]) & 255;
                    pixels[x * w + y] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }

            originalBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }

        // Snapshots go under er_snapshots in internal storage; mkdirs does nothing if the folder
        // already exists.
        File destFile = new File(filesDir, "er_snapshots");
        destFile.mkdirs();

        String fileName = destFile.getAbsoluteFile() + "/Zappar-Snapshot-" + sdf.format(new Date()) + ".jpg";

        try {
            FileOutputStream fos = new FileOutputStream(fileName);

            // Stored as JPEG at quality 80.
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();

            // SnapshotShareActivity gets the file path and sharing options; its result returns
            // under REQUESTCODE_SNAPSHOT and goes to nativeOnSnapshotCallback.
            Intent intent = new Intent(mActivity, SnapshotShareActivity.class);
            intent.putExtra("snapshotfilename", fileName);
            intent.putExtra("subject", subject);
            intent.putExtra("message", message);
            intent.putExtra("socialenabled", socialEnabled);
            intent.putExtra("agegate", mAgeGate);
            intent.putExtra("global13required", global13Required);
            intent.putExtra("minageforcountry", minAgeForCountry);

            startActivityForResult(intent, REQUESTCODE_SNAPSHOT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void requestAudioPermission() {
        // Only the first call per fragment instance does anything; later calls return at once.
        if (mHasRequestAudioPermission) {
            return;
        }

        mHasRequestAudioPermission = true;

        int hasPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO);

        // When permission is missing, PermissionsActivity is shown with title and detail strings
        // looked up by name; its result marks the check complete.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            String package_name = mActivity.getPackageName();
            Resources resources = mActivity.getResources();

            int titleResourceId = resources.getIdentifier("erAudioPermissionRequired", "string", package_name);
            int textResourceId = resources.getIdentifier("erAudioPermissionDetail", "string", package_name);

            Intent permIntent = new Intent(mActivity, PermissionsActivity.class);
            permIntent.putExtra("title", resources.getString(titleResourceId));
            permIntent.putExtra("description", resources.getString(textResourceId));
            permIntent.putExtra("permission", Manifest.permission.RECORD_AUDIO);
            startActivityForResult(permIntent, REQUESTCODE_AUDIOPERMISSION);
        } else {
            // Already granted, so the check finishes at once without showing a screen.
            mAudioPermissionCheckComplete = true;
        }
    }

    public void rescan() {
        nativeRescan();
    }

    public void rescanToLink(String deepLink, Module.LaunchMethod launchMethod) {
        Log.d("rescanToLink", "rescanning:"+deepLink + " " + launchMethod.toInt());
        // Set before the native call so that a later onCreateView will not close the package it
        // opens.
        mIsRescanToLink = true;
        // LaunchMethod is passed to native code as its int value.
        nativeStartLink(deepLink, launchMethod.toInt());
    }

    // Callback from Module
    public void saveDataTextureSnapshot(byte[] fileData, boolean pngFormat, final int requestId) {
        // Writes the given bytes unchanged and hands the path, MIME type and request id to
        // SharingManager.save.
        File filesDir = mActivity.getFilesDir();

        if (filesDir == null) {
            return;
        }

        try {
            ApplicationInfo ai = mActivity.getApplicationInfo();
            int stringId = ai.labelRes;
            // Uses the label string resource, or the non-localised label when labelRes is 0.
            // Non-word characters are then stripped, so "My App!" becomes "MyApp".
            String appName = stringId == 0 ? ai.nonLocalizedLabel.toString() : mActivity.getString(stringId);
            appName = appName.replaceAll("\\W+", "");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hhmmss-SSS");

            File destFile = new File(filesDir, "er_snapshots");
            destFile.mkdirs();

            String baseName = appName + "-Snapshot-" + sdf.format(new Date());
            String fileName;
            String mimeType = "image/jpeg";

            // The PNG flag picks both the file extension and the MIME type; otherwise ".jpg" and
            // image/jpeg are used.
            if (pngFormat) {
                fileName = baseName + ".png";
                mimeType = "image/png";
            } else {
                fileName = baseName + ".jpg";
            }

            FileOutputStream fos = new FileOutputStream(destFile.getAbsoluteFile() + "/" + fileName);

            fos.write(fileData);
            fos.flush();
            fos.close();

            mSharingManager.save(destFile.getAbsoluteFile() + "/" + fileName, mimeType, requestId);
        } catch (Exception e) {
            Log.e("ASG", "Unable to save snapshot");
            e.printStackTrace();
        }
    }

    /**
     * Passes the GIF data and settings straight to GifShareActivity; no result is requested.
     */
    public void saveGif(String gifData, int w, int h, int totalFrames, int[] frameTimes, String subject, String message, boolean socialEnabled, boolean global13Required, HashMap minAgeForCountry) {
        Intent intent = new Intent(mActivity, GifShareActivity.class);
        intent.putExtra("gifdata", gifData);
        intent.putExtra("width", w);
        intent.putExtra("height", h);
        intent.putExtra("totalframes", totalFrames);
        intent.putExtra("frametimes", frameTimes);
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);
        intent.putExtra("socialenabled", socialEnabled);
        intent.putExtra("global13required", global13Required);
        intent.putExtra("agegate", mAgeGate);
        intent.putExtra("minageforcountry", minAgeForCountry);
        startActivity(intent);
    }

    /**
     * Stores the arguments in the snapshot fields, then builds and saves the image at once on the
     * calling thread.
     */
    public void saveSnapshot(byte[] data, int w, int h, int orientation, String subject, String message, boolean socialEnabled, boolean global13Required, HashMap minAgeForCountry) {
        mSnapshotData = data;
        mSnapshotDataW = w;
        mSnapshotDataH = h;
        mSnapshotDataOrientation = orientation;
        mSnapshotDataSubject = subject;
        mSnapshotDataMessage = message;
        mSnapshotDataSocialEnabled = socialEnabled;
        mSnapshotDataGlobal13Requred = global13Required;
        mShapshotDataAges = minAgeForCountry;

        performSnapshotSave();
    }

    /**
     * Keeps the module. If begin has already run, create is called now, through the surface's
     * event queue when a surface exists.
     */
    public void setModule(final Module module) {
        mModule = module;

        // If we're already created - call create
        if (mHasInitialised) {
            if (mSurf != null) {
                mSurf.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Delayed call of create
                        mModule.create();
                    }
                });
            } else {
                module.create();
            }
        }
    }

    /**
     * Must be called before onCreateView for the icon to apply; the target is read at click time.
     */
    public void setOnLeftMenuButton(int leftMenuButtonResource, OnLeftMenuButton leftMenuButtonTarget) {
        mLeftMenuButtonResource = leftMenuButtonResource;
        mLeftMenuButtonTarget = leftMenuButtonTarget;
    }

    public void setOnUILoadedTarget(OnUILoaded target) {
        mUILoadedTarget = target;
    }

    // Callback from Module
    public void shareDataTextureSnapshot(byte[] fileData, boolean pngFormat, String subject, String message, boolean socialEnabled, boolean global13Required, HashMap minAgeForCountry, final int requestId) {
        File filesDir = mActivity.getFilesDir();

        if (filesDir == null) {
            return;
        }

        try {
            ApplicationInfo ai = mActivity.getApplicationInfo();
            int stringId = ai.labelRes;
            String appName = stringId == 0 ? ai.nonLocalizedLabel.toString() : mActivity.getString(stringId);
            appName = appName.replaceAll("\\W+", "");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hhmmss-SSS");

            File destFile = new File(filesDir, "er_snapshots");
            destFile.mkdirs();

            String baseName = appName + "-Snapshot-" + sdf.format(new Date());
            String fileName;
            String mimeType = "image/jpeg";

            if (pngFormat) {
                fileName = baseName + ".png";
                mimeType = "image/png";
            } else {
                fileName = baseName + ".jpg";
            }

            FileOutputStream fos = new FileOutputStream(destFile.getAbsoluteFile() + "/" + fileName);

            fos.write(fileData);
            fos.flush();
            fos.close();

            mSharingManager.share(subject, message, socialEnabled, global13Required, minAgeForCountry, mimeType, destFile.getAbsoluteFile() + "/" + fileName, requestId);
        } catch (Exception e) {
            Log.e("ASG", "Unable to save snapshot");
            e.printStackTrace();
        }
    }

    // Callback from Module
    public void showKeyboard() {
        if (mSurf != null) {
            mSurf.showKeyboard();
        }
    }

    public void toggleFavorite() {
        // Toggles the favourite entry for the last loaded package in the background; the result
        // updates the star icon.
        new ToggleEntryTask().execute(new TouchEntryParam(mActivity, mCurrentMetadataUrl, mCurrentDeepLink, HistoryManager.HistoryType.FAVORITES, new Date()));
    }

    /**
     * Posted to the UI thread; turns the rescan button's enabled and clickable states on or off
     * together.
     */
    public void updateRescan(final boolean rescan) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mRescan.setEnabled(rescan);
                mRescan.setClickable(rescan);
            }
        });
    }

    private void updateFullscreenMode() {
        // Fullscreen when either headset mode or the argument asks for it.
        boolean shouldBeFullscreen = mInHeadsetMode | mShowFullScreen;

        // Returns when nothing changed. mInFullscreenMode starts false, so a first call that also
        // wants false does nothing.
        if (mInFullscreenMode == shouldBeFullscreen) {
            return;
        }

        mInFullscreenMode = shouldBeFullscreen;

        // getView() is null until onCreateView returns; until then the root of the views made
        // there, which becomes the fragment's view, takes the flags. The action bar is updated
        // regardless.
        View v = (getView() != null) ? getView() : mLayout.getRootView();

        if (v != null) {
            if (shouldBeFullscreen) {
                // Immersive sticky mode hides both the navigation and status bars; a swipe shows
                // them briefly.
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        if (mActionBar != null) {
            // The action bar is hidden whenever fullscreen is on.
            mActionBar.setVisibility(shouldBeFullscreen ? View.GONE : View.VISIBLE);
        }
    }

    public void updateToolbar(boolean hasPhoto, boolean hasGif, boolean hasCameraSwitch, boolean hasTorchToggle, boolean hasHowToUse, boolean hasFavorite, boolean hasBarColor, int barColorR, int barColorG, int barColorB, boolean inHeadsetMode) {

        // Copied into finals so the UI-thread runnable can capture them.
        final int rt = barColorR;
        final int gt = barColorG;
        final int bt = barColorB;
        final boolean barColorSet = hasBarColor;
        final boolean photo = hasPhoto;
        final boolean gif = hasGif;
        final boolean switchCamera = hasCameraSwitch;
        final boolean torch = hasTorchToggle;
        final boolean info = hasHowToUse;
        final boolean favorite = hasFavorite;

        final boolean headsetMode = inHeadsetMode;

        mActivity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                mInHeadsetMode = headsetMode;
                updateFullscreenMode();

                // The colour goes back to the default on each call unless one is supplied:
                // (255,0,0) gives Color.rgb = 0xffff0000.
                mCurrentBarColor = mDefaultBarColor;

                if (barColorSet) {
                    mCurrentBarColor = Color.rgb(rt, gt, bt);
                }

                // The toolbar is hidden on every update; each button's visibility is then set from
                // its flag.
                mToolbar.setVisibility(View.GONE);

                mPhoto.setVisibility(photo ? View.VISIBLE : View.GONE);
                mGif.setVisibility(gif ? View.VISIBLE : View.GONE);
                mSwitchCamera.setVisibility(switchCamera ? View.VISIBLE : View.GONE);
                mTorch.setVisibility(torch ? View.VISIBLE : View.GONE);

                mRescan.setVisibility(mShowRescanButton ? View.VISIBLE : View.GONE);

                if (mFavorite != null) {
                    // Favourite shows only when both native code and the host argument allow it.
                    mFavorite.setVisibility(((favorite && mShowFavoriteButton) == true) ? View.VISIBLE : View.GONE);
                }

                if (mInfo != null) {
                    mInfo.setVisibility(info ? View.VISIBLE : View.GONE);
                }

                // Set up the transition from the currentBarColor to the new one specified
                ValueAnimator colorAnim = ObjectAnimator.ofInt(mActionBar, "backgroundColor", ((ColorDrawable) mActionBar.getBackground()).getColor(), mCurrentBarColor);

                if (colorAnim != null) {
                    colorAnim.setDuration(600);
                    // ArgbEvaluator blends each channel separately; plain int steps between two
                    // packed colours would pass through unrelated hues.
                    colorAnim.setEvaluator(new ArgbEvaluator());
                    final Window w = mActivity.getWindow();

                    final float[] hsv = new float[3];

                    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Status bar is a darker shade of the bar colour
                            Color.colorToHSV((Integer) animation.getAnimatedValue(), hsv);
                            // The status bar uses the animated colour at 80% brightness, so V=1.0
                            // becomes 0.8.
                            hsv[2] *= 0.8;
                            w.setStatusBarColor(Color.HSVToColor(hsv));
                        }
                    });

                    colorAnim.start();
                } else {
                    mActionBar.setBackgroundColor(mCurrentBarColor);
                }
            }
        });
    }

    /**
     * JNI entry points. nativeOnCreate and nativeSetActivity are instance methods, so they receive
     * this object; the rest are static.
     */
    private static native boolean nativeAPIOK();
    private static native void nativeClearResources();
    private native void nativeOnCreate(String packageName, byte[] apiKey);
    private static native void nativeOnDestroy();
    private static native void nativeOnGif();

    private static native void nativeOnPhoto();

    private static native void nativeOnSnapshotCallback(boolean didSave, boolean didShare);

    private static native void nativeOnSwitchCamera();

    private static native void nativePerformEditText(String value, boolean cancelled);

    private static native void nativePerformUpdateToolbar();

    private static native void nativeRescan();

    private static native void nativeStartLink(String deepLink, int launchMethod);

    private static native void nativeToggleTorch();

    private native void nativeSetActivity(Activity activity);
    private static native void nativeConstructStandardController(int glVersion);
    private static native void nativeContextLoss();
    private static native String nativeGetPartWordRegex();
    private static native String nativeGetWordRegex();

    /**
     * Flips the favourite entry on a background thread; toggleEntry's return value says whether it
     * is now a favourite.
     */
    public class ToggleEntryTask extends AsyncTask<TouchEntryParam, Void, Void> {
        @Override
        protected Void doInBackground(TouchEntryParam... params) {
            // With no parameter it does nothing and the icon is left unchanged.
            if(params.length==0) {
                return null;
            }

            TouchEntryParam param = params[0];
            HistoryManager hm = HistoryManager.get(param.context);
            boolean isFavorite = hm.toggleEntry(param.mdUrl, param.zapUrl, param.historyType, param.date);

            // Safe to call from the worker thread because updateFavoriteButton posts to the UI
            // thread.
            updateFavoriteButton(isFavorite);
            return null;
        }
    }

    /**
     * Checks whether a favourites entry exists for the metadata URL; the deep link is not part of
     * the lookup.
     */
    public class EntryExistsTask extends AsyncTask<TouchEntryParam, Void, Void> {
        @Override
        protected Void doInBackground(TouchEntryParam... params) {
            if(params.length==0) {
                return null;
            }
            TouchEntryParam param = params[0];
            HistoryManager hm = HistoryManager.get(param.context);
            HistoryManager.Entry existing = hm.getEntry(param.mdUrl, param.historyType);

            // A found entry lights the star and a missing one clears it.
            updateFavoriteButton(existing != null);

            return null;
        }
    }

    /**
     * Posts to the UI thread and does nothing when the layout has no favourite button.
     */
    private void updateFavoriteButton(final boolean isFavorite) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mFavorite==null) {
                    return;
                }

                mFavorite.setImageResource(isFavorite ? mFavoriteOnIconResource : mFavoriteIconResource);
            }
        });
    }
}
