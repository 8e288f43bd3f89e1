package com.draletro.torch;

import com.superbright.flashlight.tool.torch.R;

/**
 * View ids looked up through findCachedView, under the same names as in R.id.
 */
public final class AppIds {

    public static final class Id {
        public static final int cirView = R.id.cirView;
        public static final int guideView = R.id.guideView;
        public static final int ivBack = R.id.ivBack;
        public static final int title_view = R.id.title_view;
        public static final int auto_light_switch = R.id.auto_light_switch;
        public static final int settings_auto_light_switch_txt = R.id.settings_auto_light_switch_txt;
        public static final int settings_feedback = R.id.settings_feedback;
        public static final int settings_setting = R.id.settings_setting;
        public static final int settings_rateus = R.id.settings_rateus;
        public static final int privacy_policy = R.id.privacy_policy;
        public static final int overlay_draw = R.id.overlay_draw;
    }

    public static final class FlashIds {
        public static final int flashView = R.id.flashView;
    }
}
