package com.draletro.torch.manager;

import android.content.Context;

import com.draletro.torch.color.AppUtils;
import com.superbright.flashlight.tool.torch.R;

/**
 * The flashlight screen's background skins; the chosen one is kept in preferences.
 */
public class SkinManager {
    private static final String KEY_SKIN = "current_skin";
    /**
     * Callers of getSkins get this very array, so writing to it changes the skin list for
     * everyone.
     */
    private static final int[] SKINS = {
            R.drawable.skin_navy, R.drawable.skin_green, R.drawable.skin_purple, R.drawable.skin_red
    };

    public static int[] getSkins() {
        return SKINS;
    }

    /**
     * The chosen skin, or the first one until a skin is chosen.
     */
    public static int getCurrentSkin(Context context) {
        // The stored value is a resource id. Ids can change between builds, so anything not in
        // SKINS, including the default 0, falls back to the first skin.
        int skin = AppUtils.getInt(context, KEY_SKIN);
        for (int id : SKINS) {
            if (id == skin) {
                return skin;
            }
        }
        return SKINS[0];
    }

    public static void setCurrentSkin(Context context, int skinResId) {
        // Not checked here; an unknown id is caught on the next read.
        AppUtils.putInt(context, KEY_SKIN, skinResId);
    }
}
