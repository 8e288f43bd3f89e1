package com.draletro.torch.manager;

import android.content.Context;

import com.draletro.torch.color.AppUtils;

/**
 * Tells whether rating is still on offer: it is until the user has clicked rate.
 */
public class AppSingleton {
    private final Context context;

    private AppSingleton(Context context) {
        // Only the application context is held, so an instance never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    public static AppSingleton getInstance(Context context) {
        // Each call builds a new instance. It has no state beyond the context.
        return new AppSingleton(context);
    }

    public boolean isEnabled() {
        return !AppUtils.getFlag(context, "click_rate_us");
    }
}
