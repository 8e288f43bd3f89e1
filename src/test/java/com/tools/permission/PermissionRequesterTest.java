/*
 * Tests PermissionRequester through a static callback that records each report as a granted,
 * denied, attemptgotosetting triple. requestAndAnswer plays a caller, follows its intent into
 * PermissionRootActivity, and feeds back the system's answer. The cases cover nothing left to ask,
 * a grant, the pre-Marshmallow path, a screen that cannot start, and permanent denial with its
 * settings tip. The tip's buttons decide whether attemptgotosetting is reported true or false.
 */
package com.tools.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.superbright.flashlight.tool.torch.R;
import com.tools.permission.activity.PermissionRootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final List<String> CAMERA = Collections.singletonList(Manifest.permission.CAMERA);
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        // The callback is static, so it is reset before each test to write into this test's list,
        // one entry per report in call order.
        PermissionRequester.setCallback((granted, denied, attemptgotosetting) ->
                results.add(new Object[]{granted, denied, attemptgotosetting}));
    }

    /**
     * Requests CAMERA as a caller does and answers the system's prompt with the given result.
     */
    private PermissionRootActivity requestAndAnswer(boolean grant, boolean showGoSettings) {
        // A real activity is used as the caller so that starting PermissionRootActivity succeeds.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequester.requestPermissions(caller, CAMERA, showGoSettings);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(PermissionRootActivity.class.getName(), intent.getComponent().getClassName());
        PermissionRootActivity activity = Robolectric.buildActivity(PermissionRootActivity.class, intent).setup().get();
        // The answer reuses the request code and permissions the activity actually asked for, so
        // the result matches its request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // The shadow grant keeps the app's permission state in line with the granted answer
            // passed below.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return activity;
    }

    @Test
    public void nothingToAskReportsAtOnce() {
        // An empty list reports at once with null granted, and an already granted CAMERA reports
        // it as granted; neither call starts a screen.
        PermissionRequester.requestPermissions(app, Collections.emptyList(), true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequester.requestPermissions(app, CAMERA, true);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(results.get(0)[0]);
        assertEquals(CAMERA, results.get(1)[0]);
    }

    @Test
    public void grantedPermissionIsReported() {
        PermissionRootActivity activity = requestAndAnswer(true, true);
        assertEquals(CAMERA, results.get(0)[0]);
        assertEquals(Collections.emptyList(), results.get(0)[1]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beforeMarshmallowTheGrantResultsAreReported() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, PermissionRootActivity.class)
                .putStringArrayListExtra(PermissionRootActivity.EXTRA_PERMISSIONS, new ArrayList<>(CAMERA));
        // SDK_INT is lowered to 22 to take the path without runtime prompts, and it is reset in
        // finally so a failing setup cannot leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Robolectric.buildActivity(PermissionRootActivity.class, intent).setup();
            // Idling runs any posted work so the report reaches the callback before the assertion.
            ShadowLooper.idleMainLooper();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(CAMERA, results.get(0)[0]);
    }

    @Test
    public void aScreenThatCannotOpenReportsTheRequestDenied() {
        // The application context starts no activity without FLAG_ACTIVITY_NEW_TASK
        PermissionRequester.requestPermissions(app, CAMERA, true);
        // The failed start is reported with nothing granted and every requested permission denied.
        assertEquals(Collections.emptyList(), results.get(0)[0]);
        assertEquals(CAMERA, results.get(0)[1]);
    }

    @Test
    public void deniedForGoodShowsTheSettingsTip() {
        PermissionRootActivity activity = requestAndAnswer(false, true);
        Dialog tip = ShadowDialog.getLatestDialog();
        // No report is made while the tip is showing; it waits for the user to pick a button.
        assertTrue(results.isEmpty());
        assertTrue(((TextView) tip.findViewById(R.id.bs_permission_content)).getText().toString().contains("Flashlight"));
        tip.findViewById(R.id.bs_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Tapping settings opens the app's details page and reports attemptgotosetting as true.
        assertEquals(true, results.get(0)[2]);
        assertTrue(activity.isFinishing());

        // A second round taps cancel instead, adding a second report with CAMERA denied and
        // attemptgotosetting false.
        activity = requestAndAnswer(false, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.bs_cancel).performClick();
        assertEquals(CAMERA, results.get(1)[1]);
        assertEquals(false, results.get(1)[2]);
        assertTrue(activity.isFinishing());
    }
}
