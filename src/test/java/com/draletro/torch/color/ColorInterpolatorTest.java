/*
 * Checks that blendColors mixes each channel by the ratio and clamps ratios outside 0 to 1 to the
 * nearer colour.
 */
package com.draletro.torch.color;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorInterpolatorTest {

    @Test
    public void blendsByRatioClampedToTheEnds() {
        // Half of 255 is 127.5 and comes out as 128, while half of 128 gives 64.
        assertEquals(Color.argb(255, 128, 64, 0),
                ColorInterpolator.blendColors(Color.BLACK, Color.argb(255, 255, 128, 0), 0.5f));
        assertEquals(Color.WHITE, ColorInterpolator.blendColors(Color.BLACK, Color.WHITE, 1.5f));
        assertEquals(Color.BLACK, ColorInterpolator.blendColors(Color.BLACK, Color.WHITE, -0.5f));
    }
}
