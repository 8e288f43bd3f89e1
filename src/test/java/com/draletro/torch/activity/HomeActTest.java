/*
 * Drives the launcher activity end to end: torch state on start, daily counters, icon taps, the
 * camera path below Marshmallow, strobe picking, skins, the floating menu, and the rating flow on
 * back. Each test first prepares the device with TestDevice.setUp and keeps its ScrollService,
 * whose player field is read to tell whether a sound plays. start destroys any previous activity
 * before building a new one, so a test can restart the screen to see what was kept in preferences,
 * and tearDown destroys the last one.
 */
package com.draletro.torch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.draletro.torch.TestDevice;
import com.draletro.torch.color.AppUtils;
import com.draletro.torch.dialog.RatingDialogFragment;
import com.draletro.torch.manager.SkinManager;
import com.draletro.torch.service.ScrollService;
import com.superbright.flashlight.tool.torch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeActTest {
    /**
     * Context for preferences and for shadow lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance that a bind from the activity reaches.
     */
    private ScrollService service;
    /**
     * Kept so the activity can be destroyed before a restart and after each test.
     */
    private ActivityController<HomeAct> controller;

    @Before
    public void setUp() {
        service = TestDevice.setUp();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the lifecycle of the last activity built in the test.
            controller.destroy();
        }
    }

    private HomeAct start() {
        if (controller != null) {
            controller.destroy();
        }
        // setup runs create, start, resume and makes the activity visible, so views are laid out
        // when tests read their sizes.
        controller = Robolectric.buildActivity(HomeAct.class).setup();
        return controller.get();
    }

    private boolean soundPlaying() {
        // Read by reflection from the service; a missing player counts as silent.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void startFollowsAutoOpenSetting() {
        // With no setting saved, the torch comes on at start.
        HomeAct home = start();
        assertTrue(TestDevice.torchOn());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivLightOn).getVisibility());

        // With auto-open turned off, a restart leaves the torch off and shows the off icon.
        AppUtils.setBooleanPref(app, "is_flash_light_auto_open", false);
        home = start();
        assertFalse(TestDevice.torchOn());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivLightOff).getVisibility());
    }

    @Test
    public void dailyCountersResetOnlyOnANewDay() {
        // A last day in the past marks the start as the first of a new day.
        AppUtils.putString(app, "last_day", "2000-01-01");
        AppUtils.putInt(app, "splash_times", 5);
        start();
        // The counter is reset to 0 and the last day becomes today.
        assertEquals(0, AppUtils.getInt(app, "splash_times"));
        assertEquals(AppUtils.today(), AppUtils.getString(app, "last_day", ""));

        // Same day now, so a second start keeps the value.
        AppUtils.putInt(app, "splash_times", 4);
        start();
        assertEquals(4, AppUtils.getInt(app, "splash_times"));
    }

    @Test
    public void tappingTheIconsSwitchesTheTorchWithSounds() {
        AppUtils.setBooleanPref(app, "is_flash_light_auto_open", false);
        HomeAct home = start();
        View off = home.findViewById(R.id.ivLightOff);
        View on = home.findViewById(R.id.ivLightOn);

        // Tapping the off icon turns the torch on and starts a sound.
        off.performClick();
        assertTrue(TestDevice.torchOn());
        assertEquals(View.VISIBLE, on.getVisibility());
        assertTrue(soundPlaying());

        on.performClick();
        assertFalse(TestDevice.torchOn());
        assertEquals(View.VISIBLE, off.getVisibility());
        // The off icon stays disabled briefly after switching off and is enabled again within 200
        // ms of main looper time.
        assertFalse(off.isEnabled());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(off.isEnabled());
    }

    @Test
    public void beforeMarshmallowThePreviewLightsTheFlash() {
        // The older path opens the camera, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Makes the device report API 22, so the activity takes the camera preview path instead of
        // the torch mode call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            HomeAct home = start();
            Camera camera = ReflectionHelpers.getField(home, "camera");
            // On that path the torch flash mode on the camera's parameters lights the flash while
            // previewing.
            assertEquals("torch", camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());
            home.findViewById(R.id.ivLightOn).performClick();
            assertFalse(shadowOf(camera).isPreviewing());
        } finally {
            // Restored in finally, so later tests run at API 35 whatever the outcome here.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void pickingAStrobeModeBlinksTheTorch() throws InterruptedException {
        HomeAct home = start();
        View picker = home.findViewById(R.id.sspModePicker);
        // The picker's width over its 5 visible items.
        float item = picker.getWidth() / 5f;
        // Two items to the right of steady "0" is "5", a 200 ms strobe
        TestDevice.drag(picker, item, 10, item * 3, 10);
        assertTrue(soundPlaying());
        // Advances main looper time 500 ms, so the snap finishes and the selection is reported.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // The blinking is watched in real time, so the test polls for off and then on rather than
        // advancing the looper.
        assertTrue(torchReaches(false));
        assertTrue(torchReaches(true));
    }

    private boolean torchReaches(boolean state) throws InterruptedException {
        // Polls up to 60 times, 50 ms apart, about 3 seconds in all.
        for (int i = 0; i < 60; i++) {
            if (TestDevice.torchOn() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void pickedSkinRepaintsAndIsKept() {
        HomeAct home = start();
        home.findViewById(R.id.ivSkin).performClick();
        // The skin list is in the latest popup the app has shown.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView skins = popup.getContentView().findViewById(R.id.skin_rv);
        // Lets the RecyclerView lay out its rows, so the holder at position 2 exists.
        ShadowLooper.idleMainLooper();
        skins.findViewHolderForAdapterPosition(2).itemView.performClick();

        // Row 2 shows the third skin in SkinManager's list.
        int chosen = SkinManager.getSkins()[2];
        assertFalse(popup.isShowing());
        // Picking closes the popup and the flash view's background comes from the chosen drawable.
        assertEquals(chosen, shadowOf(home.findViewById(R.id.flashView).getBackground()).getCreatedFromResId());
        home = start();
        // After a restart the skin is read back from preferences.
        assertEquals(chosen, shadowOf(home.findViewById(R.id.flashView).getBackground()).getCreatedFromResId());
    }

    @Test
    public void menuOpensSettingsAndScreenLight() {
        HomeAct home = start();
        // The main button opens the mini buttons.
        home.findViewById(R.id.fabFlashLight).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.miniFab01).getVisibility());
        home.findViewById(R.id.miniFab01).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Choosing a menu item also closes the menu.
        assertEquals(View.GONE, home.findViewById(R.id.miniFab01).getVisibility());

        home.findViewById(R.id.fabFlashLight).performClick();
        home.findViewById(R.id.miniFab02).performClick();
        assertEquals(BLActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsRatingOnceThenClosesMenuThenLeaves() {
        HomeAct home = start();
        // The first back shows the rating dialog and counts one showing instead of leaving.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("rating_dialog"));
        assertEquals(1, AppUtils.getInt(app, "rate_show_times"));

        // With the menu open, back closes it and keeps the activity.
        home.findViewById(R.id.fabFlashLight).performClick();
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.miniFab01).getVisibility());
        assertFalse(home.isFinishing());
        // With the rating already shown once and the menu closed, back now leaves.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // Once the user has clicked rate the dialog is not offered, and the first back leaves.
        AppUtils.setBooleanPref(app, "click_rate_us", true);
        home = start();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("rating_dialog"));
    }

    @Test
    public void rateOpensTheStoreAndThanksOnReturn() {
        HomeAct home = start();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        RatingDialogFragment dialog = (RatingDialogFragment) home.getSupportFragmentManager().findFragmentByTag("rating_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work, so the launch is recorded.
        ShadowLooper.idleMainLooper();

        assertTrue(AppUtils.getFlag(app, "click_rate_us"));
        // The store intent was started for a result from the activity, as the fragment launches
        // it.
        Intent store = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Delivers a result for the store intent, so the activity's result handling shows the
        // thanks toast.
        shadowOf(home).receiveResult(store, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dismissingTheRatingDialogTellsTheListener() {
        HomeAct home = start();
        boolean[] dismissed = {false};
        // Shown directly with a listener, to check the dismissal callback apart from the back
        // flow.
        RatingDialogFragment dialog = new RatingDialogFragment();
        dialog.showRatingDialog(home.getSupportFragmentManager(), () -> dismissed[0] = true);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dismissed[0]);
        // The later button leaves the rate flag unset, so rating stays on offer.
        assertFalse(AppUtils.getFlag(app, "click_rate_us"));
    }
}
