/*
 * Drives the settings screen under Robolectric and checks what its rows do. The auto-light switch
 * saves a preference that a later home screen follows. Each row starts its expected intent, or
 * shows a toast when no browser can open the privacy page. Back finishes the screen, and rating
 * the app hides the rate row on the next start. Each test builds a fresh activity through start,
 * and click pairs a tap with the next intent the shadow recorded.
 */
package com.draletro.torch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.draletro.torch.TestDevice;
import com.draletro.torch.color.AppUtils;
import com.draletro.torch.dialog.RatingDialogFragment;
import com.superbright.flashlight.tool.torch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Shared application context, used to resolve expected strings and to read the saved
     * preference directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a tap that starts nothing yields
     * null here rather than an older intent, provided earlier intents were read.
     */
    private Intent click(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void autoLightSwitchIsKeptAndHomeFollowsIt() {
        SettingActivity settings = start();
        SwitchCompat autoLight = settings.findViewById(R.id.auto_light_switch);
        TextView label = settings.findViewById(R.id.settings_auto_light_switch_txt);
        // The switch starts checked, in line with the default of true used when the preference is
        // read below.
        assertTrue(autoLight.isChecked());
        assertEquals(app.getString(R.string.color_auto_light_enable), label.getText().toString());

        autoLight.performClick();
        // Because the fallback is true, this only passes if the click really stored false.
        assertFalse(AppUtils.getBooleanPref(app, "is_flash_light_auto_open", true));
        assertEquals(app.getString(R.string.color_auto_light_disable), label.getText().toString());

        // With auto light off, a freshly built home screen must leave the torch off.
        TestDevice.setUp();
        Robolectric.buildActivity(HomeAct.class).setup();
        assertFalse(TestDevice.torchOn());
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity settings = start();
        TextView title = settings.findViewById(R.id.title_view);
        assertEquals(app.getString(R.string.settings), title.getText().toString());
        // Any typeface other than the default shows a custom font was applied to the title.
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());

        // Feedback wraps its mail intent in a chooser, so the mail itself is read from
        // EXTRA_INTENT.
        Intent chooser = click(settings, R.id.settings_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("System info(App Flashlight, Model"));

        // The settings row starts SettingActivity again.
        assertEquals(SettingActivity.class.getName(), click(settings, R.id.settings_setting).getComponent().getClassName());
        Intent overlay = click(settings, R.id.overlay_draw);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertEquals(Intent.ACTION_VIEW, click(settings, R.id.privacy_policy).getAction());

        // With checkActivities on, an intent that no activity resolves is not started, so this
        // second tap takes the no-browser path and shows a toast.
        shadowOf(app).checkActivities(true);
        click(settings, R.id.privacy_policy);
        assertEquals(app.getString(R.string.cfcp_browser_not_found), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.ivBack).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rateRowOpensTheDialogAndIsHiddenAfterRating() {
        SettingActivity settings = start();
        assertTrue(settings.findViewById(R.id.settings_rateus).isShown());
        settings.findViewById(R.id.settings_rateus).performClick();
        // Idling lets the dialog fragment's transaction commit so it can be found by its tag.
        ShadowLooper.idleMainLooper();
        RatingDialogFragment dialog = (RatingDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("rating_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The positive button starts an activity for result with request code 0.
        assertEquals(0, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        // A brand new screen hides the row, so the rated state outlives the activity instance.
        assertFalse(start().findViewById(R.id.settings_rateus).isShown());
    }
}
