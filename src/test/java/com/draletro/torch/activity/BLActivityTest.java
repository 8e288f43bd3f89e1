/*
 * Checks the screen-light activity: dragging on the circle sets the window brightness and hides
 * the guide, the guide shows only on the first start, and the circle's reported rate stays between
 * 0 and 1. Each test builds the activity through Robolectric and drives the circle with
 * TestDevice.drag. Preferences written by one start are seen by a later start within the same
 * test.
 */
package com.draletro.torch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.draletro.torch.TestDevice;
import com.draletro.torch.color.AppUtils;
import com.draletro.torch.view.CircleLightView;
import com.superbright.flashlight.tool.torch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLActivityTest {

    private BLActivity start() {
        return Robolectric.buildActivity(BLActivity.class).setup().get();
    }

    @Test
    public void dragSetsTheBrightnessAndHidesTheGuide() {
        BLActivity screen = start();
        CircleLightView circle = screen.findViewById(R.id.cirView);
        // Read after setup, when layout has given the circle its size.
        int height = circle.getHeight();
        // An upward drag from 80% to 50% of the circle's height, at a fixed x.
        TestDevice.drag(circle, 100, height * 0.8f, 100, height * 0.5f);

        float rate = circle.getCurrentVerticalRate();
        assertTrue(rate > 0.35f);
        // The rate the circle reports must be the window's brightness.
        assertEquals(rate, screen.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(View.GONE, screen.findViewById(R.id.guideView).getVisibility());
        // AnalyticsManager writes events under the "Analytics" tag, so the log shows that the
        // click was tracked.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("aperture_click")));
    }

    @Test
    public void guideShowsOnTheFirstStartOnly() {
        ViewGroup guide = start().findViewById(R.id.guideView);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(guide.getChildAt(0) instanceof LottieAnimationView);
        // Read with a default of true, so false shows the first start wrote the flag.
        assertFalse(AppUtils.getBooleanPref(RuntimeEnvironment.getApplication(), "screen_light_first", true));

        // A second start in the same test sees the flag and leaves the guide hidden and empty.
        guide = start().findViewById(R.id.guideView);
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(0, guide.getChildCount());
    }

    @Test
    public void circleRateIsClampedOnALongDrag() {
        CircleLightView circle = start().findViewById(R.id.cirView);
        List<Float> rates = new ArrayList<>();
        circle.setOnFingerMoveListener(new CircleLightView.OnFingerMoveListener() {
            @Override
            public void onRateChanged(float rate) {
                rates.add(rate);
            }

            @Override
            public void onFingerUp() {
            }
        });
        // Drags from the bottom to twice the height above the top: even the first reported rate is
        // already clamped to 1.
        TestDevice.drag(circle, 100, circle.getHeight(), 100, -circle.getHeight() * 2);
        assertEquals(1f, rates.get(0), 0f);
        // Drags from the top to three heights below: the last reported rate is clamped to 0.
        TestDevice.drag(circle, 100, 0, 100, circle.getHeight() * 3);
        assertEquals(0f, rates.get(rates.size() - 1), 0f);
    }
}
