/*
 * Shows a camera preview that decodes QR codes and reports each decoded text as a "scan_code"
 * action carrying a "Code" variable. The constructor asks the main activity for the camera
 * permission and registers the view with the parent's interface fragment as a result callback.
 * onResume registers the view as the scan handler and starts the camera 100 ms later through
 * mStartHandler. onPause drops a start that is still pending and stops the camera. The other
 * lifecycle calls go to LifecycleDispatcher, and the viewfinder overlay is an empty view.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.qr;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import cynelia.com.occasio.io.types.data.individual.Text;
import cynelia.com.occasio.ui.UiActions;
import cynelia.com.occasio.ui.presentation.interface_objects.Parent;
import cynelia.com.occasio.ui.presentation.interface_objects.views.IOccasioCompatible;
import cynelia.com.occasio.ui.presentation.interface_objects.widgets.ZXingScannerView;

import com.google.zxing.Result;

import lifecycle.LifecycleDispatcher;

import java.util.HashMap;

import me.dm7.barcodescanner.core.IViewFinder;

public class CameraQrView
        extends ZXingScannerView<CameraQrViewProperties>
        implements IOccasioCompatible<CameraQrViewProperties>,
        me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler, UiActions.ResultCallback {
    private static final String TAG = "CameraQrView";

    /**
     * Text of the most recent scan, overwritten on each result.
     */
    private String mLastDetectQrText;
    /**
     * Used only for the delayed camera start, so onPause can clear its queue without touching
     * other posted work.
     */
    private final Handler mStartHandler = new Handler();

    CameraQrView(Parent parent, CameraQrViewProperties objectProperties) {
        super(parent, objectProperties);

        getMainActivity().requestPermission(Manifest.permission.CAMERA, 300);

        // Registered as a UiActions.ResultCallback with the parent's interface fragment for the
        // lifetime of the view.
        parent.getInterfaceFragment().addResultCallback(this);
    }

    @Override
    protected IViewFinder createViewFinderView(Context context) {
        // Replaces the scanner's default overlay, so nothing is drawn over the preview.
        return new BlankViewFinder(context);
    }

    @Override
    public void handleResult(Result result) { //This is called when we find a qr code
        mLastDetectQrText = result.getText();
        Log.v(TAG, "qrCodeFound: " + mLastDetectQrText);
        // The map holds one entry: key "Code" with the decoded text wrapped as a Text value.
        HashMap returnVars = new HashMap<>();
        returnVars.put("Code", new Text(mLastDetectQrText));
        getProperties().performAction(this, "scan_code", returnVars);

        // The dm7 scanner delivers no further results until resumeCameraPreview is called.
        // Resuming after 1000 ms therefore spaces repeated scans of the same code about one second
        // apart.
        new Handler().postDelayed(() -> resumeCameraPreview(CameraQrView.this), 1000);
    }

    @Override
    public void onAttach() {
        LifecycleDispatcher.onAttach(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LifecycleDispatcher.onCreate(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LifecycleDispatcher.onDestroy(this);
    }

    @Override
    public void onDetach() {
        LifecycleDispatcher.onDetach(this);
    }

    @Override
    public void onLowMemory() {
        LifecycleDispatcher.onLowMemory(this);
    }

    @Override
    public void onPause() {
        mStartHandler.removeCallbacksAndMessages(null); // a start still pending must not follow
        stopCamera(); // Stop camera on pause
    }

    @Override
    public void onResume() {
        setResultHandler(this); // Register ourselves as a handler for scan results.
        // If onPause arrives within these 100 ms, its removeCallbacksAndMessages call cancels the
        // start, so the camera is not started while paused.
        mStartHandler.postDelayed(this::startCamera, 100);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LifecycleDispatcher.onSaveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        LifecycleDispatcher.onStart(this);
    }

    @Override
    public void onStop() {
        LifecycleDispatcher.onStop(this);
    }

    /**
     * An empty overlay view whose framing rectangle is the view's full current size, from (0,0) to
     * its width and height.
     */
    private static final class BlankViewFinder extends View implements IViewFinder {

        public BlankViewFinder(Context context) {
            super(context);
        }

        @Override
        public Rect getFramingRect() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        /**
         * Left empty because the view draws nothing.
         */
        @Override
        public void setupViewFinder() {

        }
    }
}
