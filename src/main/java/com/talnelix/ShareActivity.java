/*
 * Provides the common screen for saving or sharing a captured item. onCreate loads a layout and
 * finds its views by resource name, then reads the subject, message and age-gate settings from the
 * launching intent. Clicks on the save, share and left buttons go to the subclass's startSave,
 * startShare and cleanup. Subclasses put their content into mShareChildView and call
 * showPleaseWait and showSaved to show progress. didSave and didShare are written into a RESULT_OK
 * result on creation and again on each save or share click.
 */
package com.talnelix;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

public abstract class ShareActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Keys for the extras read in onCreate; EXTRA_DIDSAVE and EXTRA_DIDSHARE are instead written
     * into the result intent by updateReturn.
     */
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_AGE_GATE = "agegate";
    public static final String EXTRA_SOCIALENABLED = "socialenabled";
    public static final String EXTRA_GLOBAL13REQUIRED = "global13required";
    public static final String EXTRA_MINAGEFORCOUNTRY = "minageforcountry";
    public static final String EXTRA_DIDSAVE = "didsave";

    public static final String EXTRA_DIDSHARE = "didshare";

    /**
     * These defaults hold only when there is no launching intent; with one, each field takes its
     * extra, and a missing string extra leaves mSubject or mMessage null.
     */
    protected String mSubject = "";
    protected String mMessage = "";
    protected boolean mAgeGate = false;
    protected boolean mSocialEnabled = true;
    protected boolean mGlobal13Required = true;
    protected HashMap<String, Integer> mMinAgeForCountry = new HashMap<>();
    /**
     * Container that subclasses add their content view to; it is null until the base onCreate has
     * run.
     */
    protected RelativeLayout mShareChildView = null;
    protected ProgressBar mProgressBar = null;

    /**
     * Resource ids resolved by name at runtime; onClick compares them against the clicked view's
     * id.
     */
    private int mShareChildViewId;
    private int mSaveButtonId;
    private int mShareButtonId;
    private int mSavedId;
    private int mPleaseWaitId;
    private int mProgressCircleId;
    private int mProgressBarHolderId;
    private int mProgressBarId;
    private int mLeftButtonId;
    private Button mSaveButton = null;
    private Button mShareButton = null;
    private View mSaved = null;
    private View mPleaseWait = null;
    private View mProgressCircle = null;
    private View mProgressBarHolder = null;
    private ImageButton mLeftButton = null;
    /**
     * Once a click sets one of these flags it stays true, so the result reports every action
     * taken, not just the last one.
     */
    private boolean didSave = false;
    private boolean didShare = false;

    public ShareActivity() {
        super();
    }

    public abstract void cleanup();

    @Override
    public void onBackPressed() {
        cleanup();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The flag and the result are updated before the subclass action runs, so the caller sees
        // the action even if startSave or startShare leaves the screen or fails.
        if (view.getId() == mSaveButtonId) {
            didSave = true;
            updateReturn();
            startSave();
        } else if (view.getId() == mShareButtonId) {
            didShare = true;
            updateReturn();
            startShare();
        } else if (view.getId() == mLeftButtonId) {
            // Same cleanup as a back press, followed by finish.
            cleanup();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets a result with both flags false up front, so leaving without any action still
        // returns RESULT_OK.
        updateReturn();

        String packageName = getPackageName();
        Resources res = getResources();

        // The layout and every id are looked up by name in the app's own package, so the layout
        // must define each of these ids; the three buttons are used right away.
        this.setContentView(res.getIdentifier("ersnapshot", "layout", packageName));
        mShareChildViewId = res.getIdentifier("erShareChildView", "id", packageName);
        mSaveButtonId = res.getIdentifier("erSaveButton", "id", packageName);
        mShareButtonId = res.getIdentifier("erShareButton", "id", packageName);
        mSavedId = res.getIdentifier("erSaved", "id", packageName);
        mPleaseWaitId = res.getIdentifier("erSharePleaseWait", "id", packageName);
        mProgressCircleId = res.getIdentifier("erShareProgressCircle", "id", packageName);
        mProgressBarHolderId = res.getIdentifier("erShareProgressBarHolder", "id", packageName);
        mProgressBarId = res.getIdentifier("erShareProgressBar", "id", packageName);
        mLeftButtonId = res.getIdentifier("erLeftButton", "id", packageName);

        mShareChildView = (RelativeLayout) findViewById(mShareChildViewId);
        mSaveButton = (Button) findViewById(mSaveButtonId);
        mShareButton = (Button) findViewById(mShareButtonId);
        mSaved = findViewById(mSavedId);
        mPleaseWait = findViewById(mPleaseWaitId);
        mProgressCircle = findViewById(mProgressCircleId);
        mProgressBarHolder = findViewById(mProgressBarHolderId);
        mProgressBar = (ProgressBar) findViewById(mProgressBarId);
        mLeftButton = (ImageButton) findViewById(mLeftButtonId);

        mSaveButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);

        Intent i = getIntent();

        if (i != null) {
            mSubject = i.getStringExtra(EXTRA_SUBJECT);
            mMessage = i.getStringExtra(EXTRA_MESSAGE);
            mAgeGate = i.getBooleanExtra(EXTRA_AGE_GATE, false);
            mSocialEnabled = i.getBooleanExtra(EXTRA_SOCIALENABLED, true);
            mGlobal13Required = i.getBooleanExtra(EXTRA_GLOBAL13REQUIRED, false);
            // A map extra of another class makes the cast throw. That case and a missing extra
            // both end in an empty map, so later age checks never see null.
            try {
                mMinAgeForCountry = (HashMap<String, Integer>) i.getSerializableExtra(EXTRA_MINAGEFORCOUNTRY);
            } catch (ClassCastException ex) {
                mMinAgeForCountry = null;
            }
            if (mMinAgeForCountry == null) {
                mMinAgeForCountry = new HashMap<>();
            }
        }
        if (!mSocialEnabled) {
            // INVISIBLE rather than GONE keeps the button's space, so the other views keep their
            // positions.
            mShareButton.setVisibility(View.INVISIBLE);
        }
    }

    public abstract void startSave();

    public abstract void startShare();

    protected void showPleaseWait(boolean show) {
        showPleaseWait(show, true);
    }

    protected void showSaved(boolean show) {
        mSaved.setVisibility(show ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * withCircle picks either the spinning circle or the progress bar holder, and that choice is
     * applied even when show is false.
     */
    protected void showPleaseWait(boolean show, boolean withCircle) {
        mPleaseWait.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressCircle.setVisibility(withCircle ? View.VISIBLE : View.GONE);
        mProgressBarHolder.setVisibility(withCircle ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a new result intent on each call, replacing the previous result.
     */
    private void updateReturn() {
        Intent result = new Intent();
        result.putExtra(EXTRA_DIDSAVE, didSave);
        result.putExtra(EXTRA_DIDSHARE, didShare);
        setResult(RESULT_OK, result);
    }
}
