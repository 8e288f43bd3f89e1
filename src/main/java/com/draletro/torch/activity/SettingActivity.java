/*
 * Settings screen that wires a back button, an automatic-light switch and rows for feedback,
 * settings, rating, privacy policy and overlay permission. initViews finds views through
 * findCachedView, makes this activity the click and checked-change listener, and sets the switch
 * and its label from the stored "is_flash_light_auto_open" preference. onClick then routes each
 * tap by view id, and onCheckedChanged writes the switch state back to that preference. Most
 * actions also log analytics events, and leaving through finish logs one more and turns off the
 * exit animation.
 */
package com.draletro.torch.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draletro.torch.base.BaseActivity;
import com.draletro.torch.color.AppUtils;
import com.draletro.torch.dialog.RatingDialogFragment;
import com.draletro.torch.manager.AppSingleton;
import com.draletro.torch.storage.AnalyticsManager;
import com.superbright.flashlight.tool.torch.R;

import java.util.HashMap;

public final class SettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Lazily created map from view id to the view found for it, filled by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Opens a chooser for an email with the app name as subject and device details as body. The
     * message/rfc822 type limits it to apps that handle email, and when the Gmail package is
     * installed the intent is bound to that app. Any exception, such as no app being able to
     * handle it, is dropped and the screen stays as it was.
     */
    private final void sendFeedbackEmail() {
        AnalyticsManager.getInstance(this).trackEvent("click_feedback");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, buildSystemInfo());
            if (AppUtils.isPackageInstalled(this, "com.google.android.gm")) {
                intent.setPackage("com.google.android.gm");
            }
            startActivity(Intent.createChooser(intent, "Select email application."));
        } catch (Exception unused) {
        }
    }

    /**
     * Builds one line of device details; e.g. a 1080 by 2340 display yields text ending in "Screen
     * 1080x2340)". The sizes come from the current display metrics, so they follow the current
     * orientation.
     */
    private final String buildSystemInfo() {
        String appName = AppUtils.getAppName(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        StringBuilder sb = new StringBuilder();
        sb.append("System info");
        sb.append("(App " + appName + ", Model " + Build.MODEL + ", OS " + Build.VERSION.RELEASE + ", Screen " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + ")");
        return sb.toString();
    }

    private final void initEmptyHook() {
    }

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A stored null reads back as null, so a missing view is looked up again on each call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fb_settings_layout;
    }

    @Override
    public void initData() {
    }

    @Override
    public void finish() {
        AnalyticsManager.getInstance(this).trackEvent("setting_back_to_mainpage");
        super.finish();
        // overridePendingTransition with 0 and 0 right after super.finish removes the exit
        // animation; the analytics event is sent before finishing.
        overridePendingTransition(0, 0);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initViews() {
        ImageView imageView = (ImageView) findCachedView(R.id.ivBack);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.back_light);
        }
        TextView textView = (TextView) findCachedView(R.id.title_view);
        if (textView != null) {
            textView.setText(R.string.settings);
        }
        ((ImageView) findCachedView(R.id.ivBack)).setOnClickListener(this);
        SwitchCompat switchCompat2 = (SwitchCompat) findCachedView(R.id.auto_light_switch);
        if (switchCompat2 != null) {
            switchCompat2.setOnCheckedChangeListener(this);
        }
        SwitchCompat switchCompat3 = (SwitchCompat) findCachedView(R.id.auto_light_switch);
        if (switchCompat3 != null) {
            switchCompat3.setOnCheckedChangeListener(this);
        }
        // The preference defaults to true, so with nothing stored the switch shows on. The
        // listener is already attached, so setChecked here calls onCheckedChanged if the state
        // actually changes, which stores the same value and logs an event.
        if (AppUtils.getBooleanPref(this, "is_flash_light_auto_open", true)) {
            SwitchCompat switchCompat4 = (SwitchCompat) findCachedView(R.id.auto_light_switch);
            if (switchCompat4 != null) {
                switchCompat4.setChecked(true);
            }
            TextView textView2 = (TextView) findCachedView(R.id.settings_auto_light_switch_txt);
            if (textView2 != null) {
                textView2.setText(R.string.color_auto_light_enable);
            }
        } else {
            SwitchCompat switchCompat5 = (SwitchCompat) findCachedView(R.id.auto_light_switch);
            if (switchCompat5 != null) {
                switchCompat5.setChecked(false);
            }
            TextView textView3 = (TextView) findCachedView(R.id.settings_auto_light_switch_txt);
            if (textView3 != null) {
                textView3.setText(R.string.color_auto_light_disable);
            }
        }
        // Every row uses this activity as its click listener, and onClick tells the rows apart by
        // id.
        LinearLayout linearLayout5 = (LinearLayout) findCachedView(R.id.settings_feedback);
        if (linearLayout5 != null) {
            linearLayout5.setOnClickListener(this);
        }
        LinearLayout linearLayout6 = (LinearLayout) findCachedView(R.id.settings_setting);
        if (linearLayout6 != null) {
            linearLayout6.setOnClickListener(this);
        }
        LinearLayout linearLayout7 = (LinearLayout) findCachedView(R.id.settings_rateus);
        if (linearLayout7 != null) {
            linearLayout7.setOnClickListener(this);
        }
        LinearLayout linearLayout8 = (LinearLayout) findCachedView(R.id.privacy_policy);
        if (linearLayout8 != null) {
            linearLayout8.setOnClickListener(this);
        }
        LinearLayout linearLayout9 = (LinearLayout) findCachedView(R.id.overlay_draw);
        if (linearLayout9 != null) {
            linearLayout9.setOnClickListener(this);
        }
        // The rate row is shown only when the AppSingleton flag reports enabled; otherwise GONE
        // removes it from the layout.
        AppSingleton config = AppSingleton.getInstance(this);
        if (config.isEnabled()) {
            LinearLayout linearLayout10 = (LinearLayout) findCachedView(R.id.settings_rateus);
            if (linearLayout10 != null) {
                linearLayout10.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout linearLayout11 = (LinearLayout) findCachedView(R.id.settings_rateus);
            if (linearLayout11 != null) {
                linearLayout11.setVisibility(View.GONE);
            }
        }
        initEmptyHook();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A null button gives a null id and nothing happens; only the auto-light switch is
        // handled.
        Integer viewId = compoundButton != null ? Integer.valueOf(compoundButton.getId()) : null;
        boolean isAutoLightSwitch = false;
        if (viewId != null && viewId.intValue() == R.id.auto_light_switch) {
            isAutoLightSwitch = true;
        }
        if (isAutoLightSwitch) {
            // The new state is stored before the label and event are updated, so the preference
            // matches the switch, and initViews reads it back on the next visit.
            AppUtils.setBooleanPref(this, "is_flash_light_auto_open", isChecked);
            if (isChecked) {
                AnalyticsManager.getInstance(this).trackEventWithParam("automatic_on_enabled_click", "true");
                TextView textView = (TextView) findCachedView(R.id.settings_auto_light_switch_txt);
                if (textView != null) {
                    textView.setText(R.string.color_auto_light_enable);
                    return;
                }
                return;
            }
            AnalyticsManager.getInstance(this).trackEventWithParam("automatic_on_enabled_click", "false");
            TextView textView2 = (TextView) findCachedView(R.id.settings_auto_light_switch_txt);
            if (textView2 != null) {
                textView2.setText(R.string.color_auto_light_disable);
            }
        }
    }

    @Override
    public void onClick(View view) {
        boolean isSettingsRow = true;
        // A null view or an id not listed below does nothing; each id is matched in turn.
        Integer viewId = view != null ? Integer.valueOf(view.getId()) : null;
        if (viewId == null || viewId.intValue() != R.id.settings_setting) {
            isSettingsRow = false;
        }
        if (isSettingsRow) {
            AnalyticsManager.getInstance(this).trackEvent("setting_open_time");
            startActivity(new Intent(this, SettingActivity.class));
        } else if (viewId != null && viewId.intValue() == R.id.privacy_policy) {
            try {
                // If no app can open the policy link, the failure is caught and a short toast is
                // shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")));
            } catch (Exception unused) {
                Toast.makeText(this, R.string.cfcp_browser_not_found, Toast.LENGTH_SHORT).show();
            }
        } else if (viewId != null && viewId.intValue() == R.id.overlay_draw) {
            AppUtils.openOverlaySettings(this, 0);
        } else if (viewId != null && viewId.intValue() == R.id.settings_feedback) {
            // One feedback tap logs two events: click_feedback inside sendFeedbackEmail, then
            // feedback_click here.
            sendFeedbackEmail();
            AnalyticsManager.getInstance(this).trackEvent("feedback_click");
        } else if (viewId != null && viewId.intValue() == R.id.settings_rateus) {
            AnalyticsManager.getInstance(this).trackEvent("rate_us_click");
            // EmptyRateCallback is passed so that dismissing the rating dialog triggers nothing
            // further.
            new RatingDialogFragment().showRatingDialog(getSupportFragmentManager(), EmptyRateCallback.INSTANCE);
        } else if (viewId != null && viewId.intValue() == R.id.ivBack) {
            // Back goes through finish, so it also logs the return event and skips the transition.
            finish();
        }
    }
}
