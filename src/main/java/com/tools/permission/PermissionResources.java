package com.tools.permission;

import com.superbright.flashlight.tool.torch.R;

/**
 * The app resources that the permission screens use.
 */
public final class PermissionResources {

    public static final class LayoutRes {
        public static final int bs_permission_tip = R.layout.bs_permission_tip;
    }

    public static final class IdRes {
        public static final int bs_permission_content = R.id.bs_permission_content;
        public static final int bs_cancel = R.id.bs_cancel;
        public static final int bs_settings = R.id.bs_settings;
    }

    public static final class StringRes {
        public static final int bs_this_app = R.string.bs_this_app;
        public static final int bs_permission_content = R.string.bs_permission_content;
    }
}
