/*
 * Filters a list of runtime permissions down to those not yet granted and passes them to
 * PermissionRootActivity through intent extras. That activity reports back through the static
 * callback held here. The callback is read only when a result is delivered, so it must be set
 * before requestPermissions is called, and replacing it while a request is running changes who
 * receives the answer.
 */
package com.tools.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.tools.permission.callback.PermissionCallback;
import com.tools.permission.activity.PermissionRootActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for runtime permission requests. Results go to the callback set with setCallback;
 * nothing is reported while it is null.
 */
public class PermissionRequester {
    private static Context context;
    private static PermissionCallback callback;

    public static PermissionCallback getCallback() {
        return callback;
    }

    public static void setCallback(PermissionCallback callback) {
        PermissionRequester.callback = callback;
    }

    public static void setContext(Context context) {
        PermissionRequester.context = context;
    }

    public static void requestPermissions(Context context, List<String> permissions, boolean showGoSettings){
        // With a null context or an empty list, no activity is started and (null, null, false) is
        // reported at once.
        if (context == null || permissions == null || permissions.isEmpty()){
            if (getCallback() != null) {
                getCallback().onResult(null, null, false);
            }
            return;
        }
        Intent intent = new Intent(context, PermissionRootActivity.class);

        ArrayList<String> permissionlist = new ArrayList<>(permissions.size());
        for (String permisson : permissions) {
            // Only permissions that are not yet granted are forwarded. For example, with [CAMERA,
            // LOCATION] where CAMERA is already granted, permissionlist becomes [LOCATION].
            if (ActivityCompat.checkSelfPermission(context, permisson) != PackageManager.PERMISSION_GRANTED) {
                permissionlist.add(permisson);
            }
        }
        // When every permission is already granted, the whole input list is reported as granted,
        // and the denied list is null rather than empty.
        if (permissionlist.isEmpty()) {
            if (getCallback() != null) {
                getCallback().onResult(permissions, null, false);
            }
            return;
        }

        try {
            intent.putStringArrayListExtra(PermissionRootActivity.EXTRA_PERMISSIONS, permissionlist);
            intent.putExtra(PermissionRootActivity.EXTRA_SHOWGOSETTINGS, showGoSettings);
            // PermissionRootActivity onCreate中requestPermissions操作完成后 会进行回调 有结果后 当即回调 随后关闭该界面
            context.startActivity(intent);
        } catch (Exception e) {
            // If starting the activity fails, the permissions not yet granted are reported as
            // denied and the rest as granted.
            if (getCallback() != null) {
                List<String> grantedPermissions = new ArrayList<>(permissions);
                // removeAll drops every copy of a forwarded permission, so duplicates in the input
                // never show up as granted here.
                grantedPermissions.removeAll(permissionlist);
                getCallback().onResult(grantedPermissions, permissionlist, false);
            }
        }

    }
}
