/*
 * Reads the not-yet-granted permissions and the go-to-settings flag from the intent extras, asks
 * the system for them in onCreate, and sorts the answer into granted and denied lists in
 * onRequestPermissionsResult. When showGoSettings is true and some denied permission can no longer
 * be requested, it first shows a non-cancelable dialog offering the app's settings page. Each
 * result path in this class ends in returnResultAndFinish, which hands the lists to the callback
 * stored in PermissionRequester and then closes the activity without a transition animation.
 */
package com.tools.permission.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tools.permission.PermissionRequester;
import com.tools.permission.R;
import com.tools.permission.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请中转界面 申请完成后 会finish
 */
public class PermissionRootActivity extends FragmentActivity {
    public static final String EXTRA_PERMISSIONS = "extra_permissions";
    /**
     * This request code must match the one checked in onRequestPermissionsResult; any other code
     * is reported with both lists empty.
     */
    private static final int PERMISSOIN_REQUESTED_CODE = 291;
    public static final String EXTRA_SHOWGOSETTINGS = "extra_showgosettings";
    private List<String> permissions = null;
    private boolean showGoSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            permissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS);
            showGoSettings = intent.getBooleanExtra(EXTRA_SHOWGOSETTINGS, false);
        }
        // Missing or empty extras report (null, null, false) and close the activity immediately.
        if (permissions == null || permissions.isEmpty()) {
            returnResultAndFinish(null, null, false);
            return;
        }
        String[] permissionsArray = new String[permissions.size()];
        permissions.toArray(permissionsArray);
        boolean error = false;
        try {
            ActivityCompat.requestPermissions(this, permissionsArray, PERMISSOIN_REQUESTED_CODE);
        } catch (Exception | Error e) {
            error = true;
        }
        // If the request call throws, no system result will arrive, so null lists are reported and
        // the activity finishes rather than staying open.
        if (error) {
            returnResult(null, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        // Below M the grant results are taken as they are; with another request code both lists
        // stay empty.
        if (requestCode == PERMISSOIN_REQUESTED_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Becomes true if at least one denied permission makes
            // shouldShowRequestPermissionRationale return false.
            boolean cannotAskAgain = false;
            for (String permission : permissions) {
                // On M and above, each permission is re-checked with checkSelfPermission instead
                // of reading grantResults. A permission returning neither GRANTED nor DENIED goes
                // into neither list.
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    // 成功获取权限
                     grantedPermissions.add(permission);
                } else if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    // 即不明确询问(用户勾选不提示 且点击过拒绝) 也不询问(用户点选拒绝 未选择不提示)
                    deniedPermissions.add(permission);
                    if (!PermissionRootActivity.this.shouldShowRequestPermissionRationale(permission)) {
                        cannotAskAgain = true;
                    }
                }
            }
            // The dialog delays the report until the user presses one of its buttons; without
            // showGoSettings the result is reported right away.
            if (showGoSettings && cannotAskAgain) {
                showTipDialog(grantedPermissions, deniedPermissions);
            } else {
                returnResult(grantedPermissions, deniedPermissions);
            }
        } else {
            if (requestCode == PERMISSOIN_REQUESTED_CODE) {
                // grantResults is read at the same index as permissions, so it must be at least as
                // long as the permissions array.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions.add(permissions[i]);
                    } else {
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }
            returnResult(grantedPermissions, deniedPermissions);
        }

    }

    private void showTipDialog(final List<String> grantedPermissions, final List<String> deniedPermissions) {
        final Dialog tipdialog = new Dialog(PermissionRootActivity.this);
        // 扩张为xml layout
        View tiplayout = LayoutInflater.from(PermissionRootActivity.this).inflate(R.layout.bs_permission_tip, null);
        tipdialog.setContentView(tiplayout);
        TextView tv_content = (TextView) tipdialog.findViewById(R.id.bs_permission_content);
        setMessageText(tv_content);
        TextView btn_cancel = (TextView) tiplayout.findViewById(R.id.bs_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipdialog.dismiss();
                returnResult(grantedPermissions, deniedPermissions);
            }
        });
        // Both buttons take the device theme's accent color and text size, so they follow the
        // platform style rather than fixed values.
        TextView btn_settings = (TextView) tiplayout.findViewById(R.id.bs_settings);

        btn_cancel.setTextColor(getThemeAccentColor());
        btn_settings.setTextColor(getThemeAccentColor());
        btn_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getThemeTextSize());
        btn_settings.setTextSize(TypedValue.COMPLEX_UNIT_PX, getThemeTextSize());

        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipdialog.dismiss();
                // This opens the app-details settings screen for this package. A failure to start
                // it is ignored, and the result is still reported.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                try {
                    PermissionRootActivity.this.startActivity(intent);
                } catch (Exception ignore) {
                }
                // The result is reported with attemptgotosetting true as soon as settings is
                // opened, before the user has changed anything there. Any later change in settings
                // is not reported.
                returnResultAndFinish(grantedPermissions, deniedPermissions, true);
            }
        });
        // The transparent window background lets the layout's own background define how the dialog
        // looks.
        tipdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = tipdialog.getWindow().getAttributes();
        // The dialog width is 85% of the screen width; for example, a 1080 px wide display gives
        // (int)(1080 × 0.85) = 918 px.
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
        tipdialog.getWindow().setAttributes(params);
        // Back presses and outside touches cannot close the dialog, so only its two buttons can
        // end the flow and trigger the report.
        tipdialog.setCancelable(false);
        tipdialog.setCanceledOnTouchOutside(false);
        tipdialog.show();
    }

    private int getThemeAccentColor() {
        int color = Color.BLACK;
        try {
            // Reads colorAccent from the device default theme style, not from this activity's
            // theme. Black is returned if the attribute is missing or reading it throws.
            TypedArray typedArray = obtainStyledAttributes(android.R.style.Theme_DeviceDefault, new int[]{
                    android.R.attr.colorAccent
            });
            color = typedArray.getColor(0, Color.BLACK);
            typedArray.recycle();
            return color;
        } catch (Exception e) {
            return color;
        }
    }

    private float getThemeTextSize(){
        // The fallback is 16 dp already converted to pixels, because getDimension also returns
        // pixels. That is why the callers pass COMPLEX_UNIT_PX.
        float textSize = DensityUtil.dpToPx(this, 16);
        try {
            TypedArray typedArray = obtainStyledAttributes(android.R.style.Theme_DeviceDefault, new int[]{
                    android.R.attr.textSize
            });
            textSize = typedArray.getDimension(0, textSize);
            typedArray.recycle();
            return textSize;
        } catch (Exception e) {
            return textSize;
        }
    }

    private void setMessageText(TextView tv_message) {
        if (tv_message == null) return;
        String name = null;
        try {
            PackageManager pm = getPackageManager();
            // Context.getPackageName() 获取当前进程应用的包名
            name = pm.getApplicationInfo(getPackageName(), 0).loadLabel(pm).toString();
        } catch (Exception | Error e) {
        }
        // If the app label cannot be loaded or is empty, a generic string resource is used as the
        // name instead.
        if (TextUtils.isEmpty(name)) {
            name = getResources().getString(R.string.bs_this_app);
        }
        String msgTemplate = getResources().getString(R.string.bs_permission_content, name);

        SpannableStringBuilder spannableString = null;
        try {
            // Only the first occurrence of the name is bolded. If the template does not contain
            // the name, start is -1, setSpan throws, and the plain template text is shown instead.
            int start = msgTemplate.indexOf(name);
            int end = start + name.length();
            // 一个SpannableformatText 可以绑定多个不同的Span对象；要注意某些span结束位置往往不含end位置的字符
            spannableString = new SpannableStringBuilder(msgTemplate);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignore) {
        }
        if (spannableString != null) {
            tv_message.setText(spannableString);
        } else {
            tv_message.setText(msgTemplate);
        }
    }

    private void returnResult(List<String> grantedPermissions, List<String> deniedPermissions) {
        returnResultAndFinish(grantedPermissions, deniedPermissions, false);
    }

    /**
     * The callback is called before finish, so it runs while this activity is still alive.
     */
    private void returnResultAndFinish(List<String> grantedPermissions, List<String> deniedPermissions, boolean attemptgotosetting) {
        if (PermissionRequester.getCallback() != null) {
            PermissionRequester.getCallback().onResult(grantedPermissions, deniedPermissions, attemptgotosetting);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the relay screen without a visible exit transition.
        overridePendingTransition(0, 0);
    }
}
