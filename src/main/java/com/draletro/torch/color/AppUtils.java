package com.draletro.torch.color;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.superbright.flashlight.tool.torch.R;
import com.tools.permission.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preferences, units and system helpers shared by the screens. All values live in one
 * preferences file.
 */
public class AppUtils {
    /**
     * Every helper below reads and writes this one file, so keys must be unique across the whole
     * app.
     */
    private static final String PREFS = "flashlight_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A flag is a boolean that is off until it is set.
     */
    public static boolean getFlag(Context context, String key) {
        return getBooleanPref(context, key, false);
    }

    /**
     * Absent keys read as 0. SkinManager relies on 0 matching no skin.
     */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Today's date, e.g. "2026-12-12".
     */
    public static String today() {
        // Locale.US keeps ASCII digits on any device locale, so stored dates compare as plain
        // strings. The date follows the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static int dpToPx(Context context, float dp) {
        return DensityUtil.dpToPx(context, dp);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // A lookup with no flags only tests presence; NameNotFoundException means the package is
        // absent.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Called when the user comes back from the store page that the rating dialog opened.
     */
    public static void onRateReturned(Activity activity) {
        Toast.makeText(activity, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the system screen that lets this app draw over other apps, with the given intent
     * flags.
     */
    public static void openOverlaySettings(Context context, int flags) {
        // The "package:" data opens the screen for this app rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // setFlags replaces any flags the intent had. From a non-activity context the caller must
        // include FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(flags);
        context.startActivity(intent);
    }
}
