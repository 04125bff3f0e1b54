/*
 * Robolectric tests that drive engine-side classes directly: audio playback, EGL config choice,
 * HTTP downloads, two camera paths, key and touch input on the render surface, uids and texture
 * formats. The engine is initialized before each test. Static helpers here are shared with other
 * tests: field reads private fields by reflection, await polls while idling the main looper, and
 * touch builds multi-pointer events.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineDrivenTest {

    /**
     * Reads only fields declared on the object's runtime class, not inherited ones. Reflection
     * failures become AssertionError, so callers fail the test without declaring checked
     * exceptions.
     */
    public static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void loadEngine() {
        // Runs before every test, so each test starts with the engine loaded.
        SceneGraph.initialize(RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void audioManagerLoadsPlaysPausesResumesAndDeletesSounds() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects the players in creation order, so index 0 is the one made for the first valid
        // path.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File file = File.createTempFile("sound", ".mp3");
        AudioManager audio = new AudioManager();

        int id = audio.getAudioResource(file.getPath(), false);
        // A path that does not exist gives id -1.
        assertEquals(-1, audio.getAudioResource(file.getPath() + ".missing", false));
        MediaPlayer player = players.get(0);
        audio.playAudioResource(id, false);
        assertTrue(player.isPlaying());
        audio.pauseAudioResource(id);
        // After a plain pause, resumeResource does not restart playback; it resumes only after the
        // resource pause below.
        audio.resumeResourceAudioResource(id, false);
        assertFalse(player.isPlaying());
        audio.restartAudioResource(id, false);
        assertTrue(player.isPlaying());
        audio.pauseResourceAudioResource(id, false);
        assertFalse(player.isPlaying());
        audio.resumeResourceAudioResource(id, false);
        assertTrue(player.isPlaying());
        audio.setVolume(id, false, 0.25f, 0.5f);
        assertEquals(0.5f, shadowOf(player).getRightVolume(), 0);
        // Deleting a resource releases its player, which puts it in the END state.
        audio.deleteAudioResource(id, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // With the incidental flag, sounds go through the SoundPool in mIncidental instead of a
        // MediaPlayer.
        audio.playAudioResource(audio.getAudioResource(file.getPath(), true), true);
        SoundPool pool = (SoundPool) field(field(audio, "mIncidental"), "mSoundPool");
        assertTrue(shadowOf(pool).wasPathPlayed(file.getAbsolutePath()));
    }

    @Test
    public void configChooserTakesTheDeepestConfigOfTheClientVersionAndSurface() {
        // depth, red, stencil, renderable type, surface type
        int[][] attrs = {{24, 8, 0, 1, 4}, {16, 8, 0, 4, 4}, {24, 8, 8, 4, 4}, {24, 8, 0, 4, 1}};
        // Attribute codes in the same order as the columns of attrs.
        List<Integer> names = Arrays.asList(12325, 12324, 12326, 12352, 12339);
        EGLConfig[] configs = {new EGLConfig() {}, new EGLConfig() {}, new EGLConfig() {}, new EGLConfig() {}};
        // The proxy stands in for EGL10. eglGetConfigs reports four configs and fills the array
        // only when one is passed. Every other call is treated as an attribute query and writes
        // attrs[config][attribute] into the out array.
        EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (p, m, args) -> {
            if (m.getName().equals("eglGetConfigs")) {
                if (args[1] != null) System.arraycopy(configs, 0, args[1], 0, configs.length);
                ((int[]) args[3])[0] = configs.length;
            } else {
                ((int[]) args[3])[0] = attrs[Arrays.asList(configs).indexOf(args[1])][names.indexOf(args[2])];
            }
            return true;
        });

        // Client 2 with 0 picks config 3 over config 2, which has the same depth but stencil 8;
        // asking for 4 picks config 2; client 1 picks config 0; client 3 matches nothing.
        assertSame(configs[3], new ConfigChooser(2, 0).chooseConfig(egl, null));
        assertSame(configs[2], new ConfigChooser(2, 4).chooseConfig(egl, null));
        assertSame(configs[0], new ConfigChooser(1, 0).chooseConfig(egl, null));
        assertNull(new ConfigChooser(3, 0).chooseConfig(egl, null));
    }

    static Download download(List<Integer> statuses, String url) {
        // A Download whose setStatus records each status in order, instead of reporting it on.
        return new Download(7L, 10, url) {
            @Override
            public void setStatus(long downloadPtr, int status) {
                statuses.add(status);
            }
        };
    }

    @Test
    public void downloadStreamsALinkToTheEngineAndReportsErrorsAndCancels() throws Exception {
        MockWebServer server = new MockWebServer();
        // Responses are served in queue order: the first request gets a body, the second a 404,
        // the third a body.
        server.enqueue(new MockResponse().setBody("package bytes"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("more bytes"));
        server.start();
        String url = server.url("/package").toString();

        // Thread-safe lists, because the download thread appends while the test thread polls.
        List<Integer> posted = new CopyOnWriteArrayList<>();
        Download post = download(posted, url);
        post.setIsPost(true);
        post.setMethodBody("query".getBytes());
        post.setUserAgent("viewer/1");
        post.start();
        // Blocks until the first request arrives, then checks its method, body and user agent.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("query", request.getBody().readUtf8());
        assertEquals("viewer/1", request.getHeader("User-Agent"));
        // A successful download reports statuses 0, 1 and 3.
        await(() -> Arrays.asList(0, 1, 3).equals(posted));

        List<Integer> missing = new CopyOnWriteArrayList<>();
        download(missing, url).start();
        // The 404 response gives 0 then 2.
        await(() -> Arrays.asList(0, 2).equals(missing));

        List<Integer> cancelled = new CopyOnWriteArrayList<>();
        Download cancel = download(cancelled, url);
        // Cancelling before start still reports statuses, in the order 0, 1, 2.
        cancel.cancel();
        cancel.start();
        await(() -> Arrays.asList(0, 1, 2).equals(cancelled));
        server.shutdown();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times 10 ms, about five seconds, idling the main looper each time so
        // posted callbacks run, then asserts the condition once more.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void camera2AsksForPermissionOnceThenOpensAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One back camera, id 0, with sensor orientation 90 and a 640x480 YUV output size.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        Activity activity = Robolectric.setupActivity(Activity.class);
        Camera2 camera = new Camera2(app);
        camera.setActivity(activity);
        camera.open();
        // Without the camera permission, opening starts the permissions screen.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Trying again while still denied finishes the activity.
        camera.tryCameraOpen();
        assertTrue(activity.isFinishing());

        // Robolectric's camera device takes no null handler for the capture session, so the test
        // follows the camera only until it is opened and closed again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera.setActivity(Robolectric.setupActivity(Activity.class));
        // With the permission granted, a new activity lets the camera open, which sets
        // mRunnableCameraOpen.
        await(() -> (Boolean) field(camera, "mRunnableCameraOpen"));
        // the failed session closes the device; a disconnect clears the open so a try can reopen
        Field last = ShadowCameraManager.class.getDeclaredField("lastDevice");
        last.setAccessible(true);
        // The device last opened through the camera manager is read from a private static shadow
        // field.
        Object device = Shadow.extract(last.get(null));
        await(() -> (Boolean) field(device, "closed"));
        // Keeps the reader before close so its validity can be checked afterwards.
        ImageReader reader = (ImageReader) field(camera, "mImageReader");
        shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
        // A disconnect clears the open flag.
        await(() -> !(Boolean) field(camera, "mRunnableCameraOpen"));
        camera.close();
        // close invalidates the image reader.
        await(() -> !((AtomicBoolean) field(Shadow.extract(reader), "readerValid")).get());
    }

    @Test
    public void froyoCameraOpensSwitchesLightsAndHandsFramesOn() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps a default CameraInfo and camera 1 faces front, so switching cameras has
        // two to choose from.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        Activity activity = Robolectric.setupActivity(Activity.class);
        SurfaceView preview = new SurfaceView(activity);
        FroyoCamera camera = new FroyoCamera(activity, preview);

        camera.openIfNecessary();
        camera.enable(true);
        camera.surfaceCreated(preview.getHolder());
        Camera opened = (Camera) field(camera, "mCamera");
        // Torch is listed as supported, so setTorchActive can select it.
        shadowOf(opened.getParameters()).setSupportedFlashModes("off", "torch");
        // The preview starts once the surface has a size.
        camera.surfaceChanged(preview.getHolder(), 0, 640, 480);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(opened).isPreviewing());
        // A 4:2:0 frame of 640x480 takes 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        camera.onPreviewFrame(frame, opened);
        List<byte[]> buffers = shadowOf(opened).getAddedCallbackBuffers();
        // The handled frame is given back to the camera as the newest callback buffer.
        assertSame(frame, buffers.get(buffers.size() - 1));

        camera.setTorchActive(true);
        assertEquals("torch", opened.getParameters().getFlashMode());

        // switching with the surface up restarts the preview on the other camera
        camera.useFrontCamera(true);
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isFrontCamera());
        // Switching releases the old camera, opens camera 1 and starts its preview.
        assertTrue(shadowOf(opened).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf((Camera) field(camera, "mCamera")).isPreviewing());

        camera.closeAll();
        // closeAll hides the preview view.
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    static MotionEvent touch(int action, float... xy) {
        // Pointer ids start at 0.
        return touchFrom(action, 0, xy);
    }

    /** Pointer ids count up from firstId, as they do once fingers with lower ids have lifted. */
    static MotionEvent touchFrom(int action, int firstId, float... xy) {
        // xy holds x,y pairs; integer division drops a trailing odd value.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = firstId + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, there is no meta state, and the x and y precision is 1.
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void surfaceHandsKeysBackspaceAndTwoFingersToTheRenderer() {
        MySurface surface = new MySurface(Robolectric.setupActivity(Activity.class), null, 2);
        NativeRenderer renderer = surface.mRenderer;
        // A key-up for A adds 'a', shift alone adds nothing and DEL adds '\b', which gives a\b.
        // Back is not consumed.
        surface.onKey(surface, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        surface.onKey(surface, KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        surface.onKey(surface, KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertFalse(surface.onKey(surface, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("a\b", renderer.mKeys.toString());
        // Drawing a frame drains the queued keys.
        renderer.onDrawFrame(null);
        assertEquals("", renderer.mKeys.toString());

        surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertTrue(renderer.f0active);
        assertEquals(20, renderer.f0touchY);
        // The second finger at pointer index 1 fills the f1 slot.
        surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
        assertTrue(renderer.f1active);
        assertEquals(30, renderer.f1touchX);
        // The pointer-up at index 0 lifts the first finger; the remaining one at 35,45 moves into
        // f0 and f1 is freed.
        surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 10, 20, 35, 45));
        assertFalse(renderer.f1active);
        assertEquals(35, renderer.f0touchX);
        surface.onTouchEvent(touch(MotionEvent.ACTION_UP, 35, 45));
        assertFalse(renderer.f0active);
    }

    @Test
    public void surfaceMatchesALiftedFingerByItsIdAndFreesFingersOnCancel() {
        // Same surface setup; the renderer has only the f0 and f1 slots, so a third finger is not
        // tracked.
        MySurface surface = new MySurface(Robolectric.setupActivity(Activity.class), null, 2);
        int down = MotionEvent.ACTION_POINTER_DOWN, up = MotionEvent.ACTION_POINTER_UP, shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        surface.onTouchEvent(touch(down | 1 << shift, 10, 20, 30, 40));
        surface.onTouchEvent(touch(down | 2 << shift, 10, 20, 30, 40, 50, 60));
        // Id 0 lifts, leaving ids 1 and 2, with only id 1 held in a slot.
        surface.onTouchEvent(touch(up, 10, 20, 30, 40, 50, 60));
        // the untracked third finger (id 2, now at index 1) lifts; finger id 1 is still followed
        surface.onTouchEvent(touchFrom(up | 1 << shift, 1, 31, 41, 50, 60));
        assertEquals(31, surface.mRenderer.f0touchX);

        // Cancel frees the remaining tracked finger.
        surface.onTouchEvent(touchFrom(MotionEvent.ACTION_CANCEL, 1, 31, 41));
        assertFalse(surface.mRenderer.f0active);
    }

    @Test
    public void uidsDifferWithinOneMillisecond() {
        // Two uids made back to back must differ even when both fall in the same millisecond.
        assertNotEquals(SceneGraph.generateUid(), SceneGraph.generateUid());
    }

    @Test
    public void textureReportsTheEngineFormatOfItsBitmapConfig() {
        assertEquals(Texture.FORMAT_RGB565, new Texture(1, 1, Bitmap.Config.RGB_565, null).getFormat());
        assertEquals(Texture.FORMAT_RGBA4444, new Texture(1, 1, Bitmap.Config.ARGB_4444, null).getFormat());
        assertEquals(Texture.FORMAT_RGBA8888, new Texture(1, 1, Bitmap.Config.ARGB_8888, null).getFormat());
        // ALPHA_8 has no engine format and gives -1.
        assertEquals(-1, new Texture(1, 1, Bitmap.Config.ALPHA_8, null).getFormat());
    }
}
