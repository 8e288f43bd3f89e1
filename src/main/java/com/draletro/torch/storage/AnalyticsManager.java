package com.draletro.torch.storage;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: every tracked event is written to
 * the Android log under the tag "Analytics".
 */
public class AnalyticsManager {
    /**
     * Tests read logs under this tag, so renaming it breaks them.
     */
    private static final String TAG = "Analytics";
    private static AnalyticsManager instance;

    /**
     * The context is not used. Synchronized so concurrent first calls still create only one
     * instance.
     */
    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void trackEvent(String name) {
        Log.i(TAG, name);
    }

    public void trackEventWithParam(String name, String value) {
        // Name and value are joined by one space, e.g. "mode_select 5".
        Log.i(TAG, name + " " + value);
    }
}
