/*
 * Prepares the Robolectric shadows the app needs before an activity starts: setUp registers a back
 * camera with a flash, reports the flash feature, gives every media source a duration and binds
 * the app's ScrollService. Tests call setUp first, then read the torch through torchOn and drive
 * views with drag, which sends built touch events through dispatchTouchEvent as a real touch
 * would.
 */
package com.draletro.torch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draletro.torch.service.ScrollService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of the Robolectric device the app runs on: a back camera with a flash, media
 * playback, and the app's own ScrollService bound the way Android binds it.
 */
public final class TestDevice {
    /**
     * The id the camera is registered under and the torch is read from.
     */
    public static final String CAMERA_ID = "0";

    /**
     * Only static helpers, so there are no instances.
     */
    private TestDevice() {
    }

    /**
     * Sets the device up and returns the service that a bind reaches.
     */
    public static ScrollService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The characteristics cannot be set through the real class, so values go through its
        // shadow.
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics);
        try {
            // Starts the camera with its torch off, so torchOn reads off until the app turns it
            // on.
            cameraManager.setTorchMode(CAMERA_ID, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reports the flash feature, so package manager checks for a flash find one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Every media source gets a 100 ms duration and no preparation delay, so players can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Created once here and returned, so tests can look into the same instance the app
        // reaches.
        ScrollService service = Robolectric.buildService(ScrollService.class).create().get();
        // A bind to the service's component now delivers this instance's binder, so the app talks
        // to the service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScrollService.class), service.onBind(null));
        return service;
    }

    public static boolean torchOn() {
        try {
            return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                    .getTorchMode(CAMERA_ID);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A slow drag from one point to another, then the finger rests and lifts: no fling.
     */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All events share this down time, which marks them as one gesture.
        long start = SystemClock.uptimeMillis();
        touch(view, start, start, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, start, start + 500, MotionEvent.ACTION_MOVE, toX, toY);
        // A second move at the same point 200 ms later keeps the velocity read at the lift low, so
        // views snap rather than fling.
        touch(view, start, start + 700, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, start, start + 700, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // The last argument is the meta state, 0 for no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, since obtain takes it from a pool.
        event.recycle();
    }
}
