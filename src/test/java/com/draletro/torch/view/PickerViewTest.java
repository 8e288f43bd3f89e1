/*
 * Builds a StringScrollPicker of seven two-line labels in a plain activity, records every
 * selection and scroll callback, and drags it with TestDevice to see where it settles. The
 * selection callback fires only once the snap animation has run, so tests idle the looper before
 * checking it.
 */
package com.draletro.torch.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.draletro.torch.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PickerViewTest {
    private final List<Integer> selected = new ArrayList<>();
    private int scrolls;
    private StringScrollPicker picker;
    private float item;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new StringScrollPicker(activity);
        picker.setData(Arrays.asList("a\n|", "b\n|", "c\n|", "d\n|", "e\n|", "f\n|", "g\n|"));
        picker.setOnSelectedListener((pickerView, position) -> selected.add(position));
        picker.setOnScrollListener(() -> scrolls++);
        activity.setContentView(picker);
        ShadowLooper.idleMainLooper();
        // One item's width, taken as a fifth of the picker; this needs layout, which the idle
        // above completes.
        item = picker.getWidth() / 5f;
    }

    @Test
    public void dragSnapsToTheNearestItem() {
        // 1.4 items to the left of the middle item: the centre passes one item, then snaps to it
        TestDevice.drag(picker, item * 3, 10, item * 1.6f, 10);
        // The drag reports one scroll but no selection yet, because the selection waits for the
        // snap that the 300 ms idle below lets finish.
        assertEquals(1, scrolls);
        assertEquals(0, selected.size());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(4), selected);
    }

    @Test
    public void dragPastTheEndStopsAtTheLastItem() {
        // A drag of ten item widths to the left overshoots the list, and the selection clamps to
        // the last index, 6.
        TestDevice.drag(picker, item * 4, 10, -item * 6, 10);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(6), selected);
    }
}
