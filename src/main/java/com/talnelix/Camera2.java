/*
 * Opens a device camera through the camera2 API and feeds its 640x480 YUV_420_888 frames, together
 * with a mirror flag and a rotation, to the native processData. The public open, close and torch
 * calls record the wanted state on the caller's thread and post the actual device work to a
 * dedicated looper thread. Device, session and image callbacks run on that same thread.
 * mRunnableCloseCount serves as a generation number: each close increments it, and callbacks
 * started by an earlier open see a different value and discard themselves. Before opening, camera
 * permission is checked; when it is missing, a PermissionsActivity is started once per activity,
 * and a later attempt without permission finishes that activity.
 */
package com.talnelix;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(21)
public class Camera2 {

    /**
     * Pairs a camera id with its characteristics, as returned by getCameraFacing.
     */
    private class CameraInfo {
        String id;
        CameraCharacteristics info;
    }

    /**
     * Looper thread whose Handler runs all camera work and frame callbacks in order. It also
     * counts posted tasks that have not finished yet.
     */
    class CameraThread extends Thread {

        private Handler mHandler = null;
        private Runnable mOnStarted = null;
        private CountDownLatch mStartedLatch = null;
        /**
         * Incremented before posting and decremented after the task runs, or at once if the post
         * fails. Its value is therefore the number of queued or running high-priority tasks.
         */
        final AtomicInteger mHighPriorityPendingCount = new AtomicInteger();

        public CameraThread(Runnable onStarted) {
            mOnStarted = onStarted;
            mStartedLatch = new CountDownLatch(1);
        }

        /**
         * Returns only once run() has created the Handler; an interrupt does not end the wait, it
         * is logged and the await repeats.
         */
        public void awaitStart() {
            while (true) {
                try {
                    mStartedLatch.await();
                    break;
                } catch (InterruptedException e) {
                    Log.w("ASG",
                            "InterruptedException in awaitStart, waiting again");
                }
            }
        }

        public int highPriorityPendingCount() {
            return mHighPriorityPendingCount.get();
        }

        /**
         * Needs awaitStart to have returned, because mHandler is null until run() sets it; the
         * constructor of Camera2 ensures this.
         */
        public boolean postHighPriority(final Runnable innerRunnable) {
            mHighPriorityPendingCount.incrementAndGet();
            boolean result = mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            innerRunnable.run();
                            mHighPriorityPendingCount.decrementAndGet();
                        }
                    });
            // Handler.post returns false when the looper is exiting; undoing the increment keeps
            // the count from staying above zero, which would make ImageCallback drop every frame.
            if (result == false) {
                mHighPriorityPendingCount.decrementAndGet();
            }
            return result;
        }

        @Override
        public void run() {
            // prepare must come before new Handler() so that the handler binds to this thread's
            // looper rather than failing for lack of one.
            Looper.prepare();
            mHandler = new Handler();
            if (mOnStarted != null) {
                mOnStarted.run();
            }
            // Counted down after the handler exists and onStarted has run, so a returning
            // awaitStart guarantees posts can be made.
            mStartedLatch.countDown();
            Looper.loop();
        }

    }

    class ImageCallback implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Skips this frame while camera tasks are queued on the same looper, so they are not
            // delayed behind native processing. The frame is still taken and closed, or the
            // reader's two slots fill and no further frames arrive.
            if (mCameraThread.highPriorityPendingCount() > 0) {
                Image skipped = reader.acquireLatestImage();
                if (skipped != null) {
                    skipped.close();
                }
                return;
            }
            // Frames from a reader that close() has replaced or closed no longer match
            // mImageReader and are ignored.
            if (reader != mImageReader) {
                return;
            }
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            if (planes == null) {
                return;
            }
            // YUV_420_888 yields exactly three planes (Y, U, V); any other layout is skipped.
            if (planes.length != 3) {
                return;
            }
            //YUV_420_888
            ByteBuffer yBuffer = planes[0].getBuffer();
            // Row strides may exceed the 640-pixel width, and chroma samples may be interleaved; U
            // and V share the same pixel stride in this format, so only U's is passed.
            int yRowStride = planes[0].getRowStride();
            ByteBuffer uBuffer = planes[1].getBuffer();
            int uRowStride = planes[1].getRowStride();
            int uPixelStride = planes[1].getPixelStride();
            ByteBuffer vBuffer = planes[2].getBuffer();
            int vRowStride = planes[2].getRowStride();
            processData(
                    yBuffer, yRowStride,
                    uBuffer, uRowStride, uPixelStride,
                    vBuffer, vRowStride,
                    mMirrorFrames,
                    mCameraRotation);
            // The plane buffers handed to processData are valid only until this close, which also
            // returns the slot to the reader.
            image.close();
         }

    }

    class SessionStateCallback extends CameraCaptureSession.StateCallback {

        /**
         * Generation captured when the session was requested; compared with mRunnableCloseCount to
         * spot a close in between.
         */
        int mExpectedCloseCount = 0;

        public SessionStateCallback(int expectedCloseCount) {
            mExpectedCloseCount = expectedCloseCount;
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // With no session, updateSession returns early and no frames are requested.
            mSession = null;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (mRunnableCloseCount != mExpectedCloseCount) {
                Log.i("ASG",
                        String.format(
                                "Camera2 - session onConfigured callback, " +
                                        "but no longer needed. " +
                                        "closeCount: %d, expectedCount %d",
                                mRunnableCloseCount,
                                mExpectedCloseCount));
                return;
            }
            mSession = session;
            // Starts the repeating request using the current torch setting.
            updateSession();
        }
    }

    class DeviceStateCallback extends CameraDevice.StateCallback {

        /**
         * Generation at the time openCamera was called for this device.
         */
        int mExpectedCloseCount = 0;

        public DeviceStateCallback(int expectedCloseCount) {
            mExpectedCloseCount = expectedCloseCount;
        }

        /**
         * The device is closed. If it belongs to the current open, its state is cleared so a later
         * tryCameraOpen opens the camera again.
         */
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // Only the callback of the current open clears shared state; a stale one must not wipe
            // fields that belong to a newer open.
            if (mRunnableCloseCount == mExpectedCloseCount) {
                mSession = null;
                mCameraDevice = null;
                mRunnableCameraOpen = false;
            }
        }

        @Override
        public void onError(CameraDevice device, int error) {
            // Errors are handled like a disconnect: the device is closed and, if current, the open
            // state is cleared.
            onDisconnected(device);
        }

        @Override
        public void onOpened(CameraDevice device) {
            try {
                // check if this event is already outdated
                if (mRunnableCloseCount != mExpectedCloseCount) {
                    Log.i("ASG",
                            String.format(
                                    "Camera2 - device onOpened callback," +
                                            " but no longer needed; " +
                                            "closeCount %d, expectedCount %d",
                                    mRunnableCloseCount,
                                    mExpectedCloseCount));
                    // The stale device is closed so it does not keep hold of the camera.
                    device.close();
                    return;
                }
                mCameraDevice = device;
                // A fixed 640x480 size; maxImages 2 means at most two frames can be held at once
                // before the reader stalls.
                mImageReader = ImageReader.newInstance(640,
                        480,
                        ImageFormat.YUV_420_888,
                        2);
                // A null handler delivers frames on the current thread's looper, which is the
                // camera thread because this callback runs there.
                mImageReader.setOnImageAvailableListener(new ImageCallback(),
                        null);
                // Preview template; the flash mode is set later by updateSession before each
                // repeating request.
                mRequestBuilder =
                        device.createCaptureRequest(
                                CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> surfaceList = new ArrayList<Surface>();
                surfaceList.add(mImageReader.getSurface());
                mRequestBuilder.addTarget(surfaceList.get(0));
                // Session setup completes asynchronously in onConfigured, which receives the same
                // generation as this device.
                device.createCaptureSession(
                        surfaceList,
                        new SessionStateCallback(mExpectedCloseCount),
                        null);
            } catch (Exception e) {
                Log.e("ASG", "Unable to create camera session");
                Log.e("ASG", e.toString());
                device.close();
                mCameraDevice = null;
            }
        }

    }

    /**
     * Used to start the permission screen and read the display rotation; opening is skipped while
     * it is null.
     */
    private Activity mActivity = null;
    private CameraManager mCameraManager = null;
    private CameraThread mCameraThread = null;
    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mSession = null;
    private CaptureRequest.Builder mRequestBuilder = null;
    private ImageReader mImageReader = null;
    /**
     * True once openCamera has been called on the camera thread; it blocks duplicate opens until
     * close or a current disconnect resets it.
     */
    private boolean mRunnableCameraOpen = false;
    /**
     * Generation counter, changed only on the camera thread by close's task.
     */
    private int mRunnableCloseCount = 0;
    /**
     * The caller's wanted state, set at once by open and close; tryCameraOpen does nothing while
     * it is false.
     */
    private boolean mCameraShouldBeOpen = false;
    private boolean mUseFrontCamera = false;
    private boolean mMirrorFrames = false;
    private boolean mEnabled = true;
    private boolean mTorchActive = false;
    /**
     * Limits the permission prompt to one per activity; setActivity resets it.
     */
    private boolean mTriedPermissionThisActivity = false;
    /**
     * Clockwise degrees passed to processData, computed in tryCameraOpen.
     */
    private int mCameraRotation = 0;

    private Context mContext;

    /**
     * Starts the camera thread and blocks until its handler exists, so every later post has a
     * handler to use.
     */
    public Camera2(Context context) {
        mContext = context;
        mCameraThread = new CameraThread(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        mCameraThread.start();
        mCameraThread.awaitStart();
    }

    /**
     * Finds the first camera with the given facing that lists YUV_420_888 output sizes; returns
     * null if there is none or access fails.
     */
    private CameraInfo getCameraFacing(int facing) {
        if (mCameraManager == null) {
            mCameraManager =
                    (CameraManager) mContext.getSystemService(
                            Context.CAMERA_SERVICE);
        }
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics info =
                        mCameraManager.getCameraCharacteristics(id);
                // LENS_FACING is an Integer, unboxed here for the comparison with facing.
                if (info.get(CameraCharacteristics.LENS_FACING) != facing) {
                    continue;
                }
                StreamConfigurationMap configs =
                        info.get(CameraCharacteristics
                                .SCALER_STREAM_CONFIGURATION_MAP);
                Size[] streamConfigurations = configs.getOutputSizes(
                        ImageFormat.YUV_420_888);
                if (streamConfigurations == null) {
                    continue;
                }
                CameraInfo result = new CameraInfo();
                result.id = id;
                result.info = info;
                return result;
            }
        } catch (CameraAccessException e) {
            return null;
        }
        return null;
    }

    /**
     * Reports the flash availability of the first back-facing camera; false when there is none or
     * access fails.
     */
    private boolean hasTorch() {
        if (mCameraManager == null) {
            mCameraManager =
                    (CameraManager) mContext.getSystemService(
                            Context.CAMERA_SERVICE);
        }
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics info =
                        mCameraManager.getCameraCharacteristics(id);
                if (info.get(CameraCharacteristics.LENS_FACING) !=
                        CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                return info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        } catch (CameraAccessException e) {
            return false;
        }
        return false;
    }

    private void useFrontCamera(boolean front) {
        if (mUseFrontCamera == front) {
            return;
        }
        mUseFrontCamera = front;
        // close and open both post to the same handler, so the teardown runs before the new open
        // on the camera thread.
        if (mCameraShouldBeOpen) {
            close();
            open();
        }
    }

    /**
     * The flag is stored right away and applied by updateSession on the camera thread, through a
     * new repeating request.
     */
    private void useTorch(boolean active) {
        mTorchActive = active;
        mCameraThread.postHighPriority(
                new Runnable() {
                    @Override
                    public void run() {
                        updateSession();
                    }
                });
    }

    public void close() {
        mCameraShouldBeOpen = false;
        mCameraThread.postHighPriority(
                new Runnable() {
                    @Override
                    public void run() {
                        // Incremented first, so callbacks from an open still in flight see a
                        // different count and discard their device or session.
                        mRunnableCloseCount++;
                        mRunnableCameraOpen = false;
                        if (mSession != null) {
                            try {
                                // Errors from abortCaptures are logged and teardown continues, so
                                // the session and device are still closed.
                                mSession.abortCaptures();
                            } catch (CameraAccessException e) {
                                Log.w("ASG", "CameraAccessException on " +
                                        "mSession.abortCaptures()");
                            } catch (IllegalStateException e) {
                                Log.w("ASG", "IllegalStateException on " +
                                        "mSession.abortCaptures()");
                                Log.w("ASG",
                                        "Message: " + e.getMessage());
                            }
                            mSession.close();
                            mSession = null;
                        }
                        if (mCameraDevice != null) {
                            mCameraDevice.close();
                            mCameraDevice = null;
                        }
                        if (mImageReader != null) {
                            // Closing frees its surface and buffers; dropping the reference makes
                            // ImageCallback ignore later frames from this reader.
                            mImageReader.close();
                            mImageReader = null;
                        }
                    }
                });
    }

    /**
     * True only for a front camera that also offers YUV_420_888 output.
     */
    boolean hasFrontCamera() {
        return getCameraFacing(CameraCharacteristics.LENS_FACING_FRONT) !=
                null;
    }

    public void open() {
        mCameraShouldBeOpen = true;
        tryCameraOpen();
    }

    /**
     * A new activity gets its own chance at the permission prompt, and the open is retried with
     * it.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        mTriedPermissionThisActivity = false;
        tryCameraOpen();
    }

    public void tryCameraOpen() {
        if (mCameraShouldBeOpen == false) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        boolean hasPermission =
                ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // First missing-permission attempt for this activity shows the prompt; any later
            // attempt while permission is still denied finishes the activity.
            if (!mTriedPermissionThisActivity) {
                String packageName = mContext.getPackageName();
                Resources resources = mContext.getResources();
                // Strings are looked up by name at runtime; a missing name gives id 0, and
                // getString then throws Resources.NotFoundException.
                int lblID = resources.getIdentifier(
                        "erCameraPermissionRequired",
                        "string",
                        packageName);
                int detailID = resources.getIdentifier(
                        "erCameraPermissionDetail",
                        "string",
                        packageName);
                mTriedPermissionThisActivity = true;
                Intent intent =
                        new Intent(mActivity, PermissionsActivity.class);
                intent.putExtra("title", resources.getString(lblID));
                intent.putExtra("description", resources.getString(detailID));
                intent.putExtra("permission", Manifest.permission.CAMERA);
                mActivity.startActivity(intent);
            } else {
                mActivity.finish();
            }
            return;
        }
        mCameraThread.postHighPriority(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // These three checks keep a second open from starting while a session
                            // exists, a device is still held, or an open is already pending.
                            if (mSession != null) {
                                // session already exists
                                return;
                            }
                            if (mCameraDevice != null) {
                                // in the process of closing? Give up
                                return;
                            }
                            if (mRunnableCameraOpen) {
                                return;
                            }
                            if (mCameraManager == null) {
                                mCameraManager =
                                        (CameraManager) mContext
                                                .getSystemService(
                                                        Context.
                                                                CAMERA_SERVICE);
                            }
                            int lensFacing = mUseFrontCamera ?
                                    CameraCharacteristics.LENS_FACING_FRONT :
                                    CameraCharacteristics.LENS_FACING_BACK;
                            CameraInfo cameraInfo = getCameraFacing(lensFacing);
                            if (cameraInfo == null) {
                                Log.e("ASG", "Unable to find suitable camera");
                                return;
                            }
                            // Read on the camera thread from the activity stored when the open was
                            // requested.
                            int displayRotation = mActivity.
                                    getWindowManager().getDefaultDisplay().getRotation();
                            int degrees = 0;

                            switch (displayRotation) {
                                case Surface.ROTATION_0:
                                    degrees = 0;
                                    break;
                                case Surface.ROTATION_90:
                                    degrees = 90;
                                    break;
                                case Surface.ROTATION_180:
                                    degrees = 180;
                                    break;
                                case Surface.ROTATION_270:
                                    degrees = 270;
                                    break;
                            }

                            // rotation is the angle the image should be
                            // rotated clockwise so it looks correct
                            // on the display in its natural orientation.
                            int rotation = (degrees + 90) % 360;

                            int out = cameraInfo.info
                                    .get(CameraCharacteristics.
                                            SENSOR_ORIENTATION);
                            if (mUseFrontCamera) {
                                // Front sensors are mirrored, so their orientation is negated; 270
                                // becomes 90, and % 360 keeps 0 at 0 instead of 360.
                                out = (360 - out) % 360;
                            }
                            mMirrorFrames = mUseFrontCamera;
                            // Adding 360 keeps the result non-negative. Example: back sensor 90
                            // with display ROTATION_0 gives (90 - 90 + 360) % 360 = 0; front
                            // sensor 270 with ROTATION_90 gives out 90, rotation 180, result 270.
                            mCameraRotation = (out - rotation + 360) % 360;
                            // A null handler delivers device callbacks on this camera thread; the
                            // callback captures the current generation.
                            mCameraManager.openCamera(cameraInfo.id,
                                    new DeviceStateCallback(
                                            mRunnableCloseCount),
                                    null);
                            // Set only after openCamera returns; if it throws, the flag stays
                            // false and a later tryCameraOpen can try again.
                            mRunnableCameraOpen = true;
                        } catch (Exception e) {
                            Log.e("ASG", "Unable to open camera");
                        }
                    }
                });
    }

    /**
     * Runs on the camera thread, from onConfigured or a torch change, and needs both a session and
     * mEnabled.
     */
    public void updateSession() {
        if (mSession == null) {
            return;
        }
        if (!mEnabled) {
            return;
        }
        try {
            mRequestBuilder.set(
                    CaptureRequest.FLASH_MODE,
                    mTorchActive ?
                            CaptureRequest.FLASH_MODE_TORCH :
                            CaptureRequest.FLASH_MODE_OFF);
            mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
        } catch (Exception e) {
            Log.e("ASG", "Unable to start camera stream");
            // Clearing the session makes later torch changes return early instead of using a
            // failed session.
            mSession = null;
        }
    }

    /**
     * Native receiver for each frame, called on the camera thread with the planes, their strides,
     * the mirror flag and the clockwise rotation.
     */
    private native void processData(
            ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride, int uPixelStride,
            ByteBuffer vBuffer, int vRowStride,
            boolean mirror,
            int rotation);
}
