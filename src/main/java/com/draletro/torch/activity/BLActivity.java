/*
 * Runs a full-screen light page whose brightness the user sets by dragging on a circle view. The
 * circle's listener passes each reported rate straight to this window's screen brightness, while
 * the device-wide setting is only read, never written. At start the window takes the current
 * system brightness and the circle is placed at 0.35. On first launch a looping Lottie touch guide
 * fills the guide frame, and the first rate change cancels it and hides the frame. Views are
 * fetched through findCachedView, which keeps a per-activity map from id to view.
 */
package com.draletro.torch.activity;

import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.draletro.torch.base.BaseActivity;
import com.draletro.torch.color.AppUtils;
import com.draletro.torch.storage.AnalyticsManager;
import com.draletro.torch.view.CircleLightView;
import com.superbright.flashlight.tool.torch.R;

import java.util.HashMap;

public final class BLActivity extends BaseActivity {
    /**
     * Set only by initViews on first launch and null otherwise, so every user of it checks for
     * null.
     */
    private LottieAnimationView touchAnimation;
    /**
     * Created lazily on the first findCachedView call; maps a view id to the view found for it.
     */
    private HashMap viewCache;

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A null result is stored too, but get returns null for it, so a missing view is searched
        // for again on each call rather than remembered as absent.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fb_screen_light_layout;
    }

    @Override
    public void initData() {
        // The no-title and fullscreen requests are made only on API 21 and newer;
        // requestWindowFeature takes effect only if called before the content view is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Overrides brightness for this window only, where 0 is darkest and 1 is brightest, e.g. 0.5
     * gives half. The params are written back with setAttributes because editing the object alone
     * does not update the window.
     */
    private final void setWindowBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window != null ? window.getAttributes() : null;
        if (attributes != null) {
            attributes.screenBrightness = brightness;
        }
        if (window != null) {
            window.setAttributes(attributes);
        }
    }

    /**
     * Static bridge so the anonymous listener in initListeners can reach the private setter.
     */
    public static final void applyBrightness(BLActivity activity, float brightness) {
        activity.setWindowBrightness(brightness);
    }

    /**
     * Returns the system setting (0-255) as a window brightness (0-1), or 0 if reading it throws.
     */
    private final float readSystemBrightness() {
        float brightness;
        try {
            // Example: a stored value of 128 gives 128 / 255, about 0.50. On failure the returned
            // 0 becomes the darkest window brightness once passed to setWindowBrightness.
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Exception e) {
            e.printStackTrace();
            brightness = 0.0f;
        }
        return brightness;
    }

    @Override
    public void initListeners() {
        CircleLightView circleLightView = (CircleLightView) findCachedView(R.id.cirView);
        if (circleLightView != null) {
            // onFingerUp only logs an analytics event; brightness changes arrive through
            // onRateChanged.
            circleLightView.setOnFingerMoveListener(new CircleLightView.OnFingerMoveListener() {
                @Override
                public void onFingerUp() {
                    AnalyticsManager.getInstance(BLActivity.this.getApplicationContext()).trackEvent("aperture_click");
                }

                @Override
                public void onRateChanged(float rate) {
                    // Each rate is applied unchanged as window brightness, so the range the circle
                    // view reports decides the brightness range. The guide is cancelled and hidden
                    // on every change, which only matters the first time, since afterwards the
                    // frame is already gone.
                    BLActivity.applyBrightness(BLActivity.this, rate);
                    LottieAnimationView animation = BLActivity.getTouchAnimation(BLActivity.this);
                    if (animation != null) {
                        animation.cancelAnimation();
                    }
                    FrameLayout guideLayout = (FrameLayout) BLActivity.this.findCachedView(R.id.guideView);
                    if (guideLayout != null) {
                        guideLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Starts the window at the system level, e.g. a setting of 255 gives 1.0, then moves the
        // circle to 0.35; whether that move also fires onRateChanged depends on CircleLightView.
        setWindowBrightness(readSystemBrightness());
        CircleLightView circleLightView2 = (CircleLightView) findCachedView(R.id.cirView);
        if (circleLightView2 != null) {
            circleLightView2.setCurrentVerticalRate(0.35f);
        }
    }

    @Override
    public void initViews() {
        // The touch guide animation is shown only on the first launch.
        if (AppUtils.getBooleanPref(this, "screen_light_first", true)) {
            // Any Exception or Error while building the guide, such as a missing asset, hides the
            // frame and leaves the first-launch flag set, so the guide is tried again on the next
            // launch; the flag is cleared only at the end of a successful run.
            try {
                this.touchAnimation = new LottieAnimationView(this);
                LottieAnimationView animation = this.touchAnimation;
                if (animation != null) {
                    animation.setImageAssetsFolder("touch/");
                }
                LottieAnimationView animation2 = this.touchAnimation;
                if (animation2 != null) {
                    animation2.setAnimation("touch.json");
                }
                LottieAnimationView animation3 = this.touchAnimation;
                if (animation3 != null) {
                    animation3.loop(true);
                }
                LottieAnimationView animation4 = this.touchAnimation;
                if (animation4 != null) {
                    animation4.playAnimation();
                }
                FrameLayout frameLayout = (FrameLayout) findCachedView(R.id.guideView);
                if (frameLayout != null) {
                    // Clearing the frame first keeps a single guide animation in it.
                    frameLayout.removeAllViews();
                }
                FrameLayout frameLayout2 = (FrameLayout) findCachedView(R.id.guideView);
                if (frameLayout2 != null) {
                    frameLayout2.addView(this.touchAnimation);
                }
                LottieAnimationView animation5 = this.touchAnimation;
                // Layout params are read after addView, which gives a view without params the
                // container's defaults, so they are non-null here. The guide is then sized to 64
                // by 228 dp, and the params are set again so the new size is laid out.
                ViewGroup.LayoutParams layoutParams = animation5 != null ? animation5.getLayoutParams() : null;
                if (layoutParams != null) {
                    layoutParams.width = AppUtils.dpToPx(this, 64.0f);
                }
                if (layoutParams != null) {
                    layoutParams.height = AppUtils.dpToPx(this, 228.0f);
                }
                LottieAnimationView animation6 = this.touchAnimation;
                if (animation6 != null) {
                    animation6.setLayoutParams(layoutParams);
                }
                FrameLayout frameLayout3 = (FrameLayout) findCachedView(R.id.guideView);
                if (frameLayout3 != null) {
                    frameLayout3.setVisibility(View.VISIBLE);
                }
                AppUtils.setBooleanPref(this, "screen_light_first", false);
            } catch (Exception unused) {
                FrameLayout frameLayout4 = (FrameLayout) findCachedView(R.id.guideView);
                if (frameLayout4 != null) {
                    frameLayout4.setVisibility(View.GONE);
                }
            } catch (Error unused2) {
                FrameLayout frameLayout5 = (FrameLayout) findCachedView(R.id.guideView);
                if (frameLayout5 != null) {
                    frameLayout5.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null when the guide was not created on this launch.
     */
    public static final LottieAnimationView getTouchAnimation(BLActivity activity) {
        return activity.touchAnimation;
    }
}
