/*
 * Runs a flashlight screen. Tapping the off icon lights the torch and starts a BlinkThread, which
 * keeps the light steady, toggles it at a picked interval or plays the SOS pattern. Tapping the on
 * icon stops that thread and turns the torch off. setTorch switches the flash through
 * CameraManager torch mode on API 23 and up, or through legacy Camera flash mode plus preview
 * below that; lightOn and blinking are volatile flags shared by the UI thread and the blink
 * thread. onCreate runs setupCamera before the first showLightOn so cameraMode is chosen before
 * setTorch branches on it. A floating button opens a two-item menu, a skin popup changes the
 * background, and back press may show a rating dialog first.
 */
package com.draletro.torch.activity

import android.Manifest
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.draletro.torch.base.BaseActivity
import com.draletro.torch.bean.IntBox
import com.draletro.torch.dialog.RatingDialogFragment
import com.draletro.torch.color.AppUtils
import com.draletro.torch.manager.SkinManager
import com.draletro.torch.service.ScrollService
import com.draletro.torch.skin.SkinAdapter
import com.draletro.torch.storage.AnalyticsManager
import com.draletro.torch.view.PickerView
import com.draletro.torch.view.StringScrollPicker
import com.superbright.flashlight.tool.torch.R
import com.tools.permission.PermissionRequester

class HomeAct : BaseActivity(), View.OnClickListener {
    /**
     * Mirrors the torch state as last recorded by setTorch; read and written on the UI thread and
     * inside BlinkThread, hence volatile.
     */
    @Volatile
    private var lightOn = false
    /**
     * Loop condition for BlinkThread; cleared before interrupting the thread, and also by setTorch
     * when the legacy camera is unavailable.
     */
    @Volatile
    private var blinking = false
    /**
     * True while the two mini buttons show; back press closes the menu when set.
     */
    private var menuOpen = false
    /**
     * Set once the rating dialog has been shown, so it appears at most once per activity instance.
     */
    private var rateShown = false
    /**
     * The most recently started blink loop; startBlink replaces it, stopBlink and onDestroy
     * interrupt and join it.
     */
    private var blinkThread: BlinkThread? = null
    private var hasFlash = false
    /**
     * Milliseconds BlinkThread sleeps per step; the picker sets it for strobe positions, steady
     * mode resets it to flashDelay, and SOS recomputes it every step.
     */
    private var blinkDelay = 100
    /**
     * Starts at 0, matching neither MODE_ constant, until setupCamera picks one; with 0, setTorch
     * only records lightOn.
     */
    private var cameraMode = 0
    /**
     * Starts steady, so an auto-opened light stays lit until the picker changes the mode.
     */
    private var blinkMode = BLINK_STEADY
    /**
     * Kept so a skin selection can dismiss the popup.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Re-enables a light icon after the 200 ms delay posted by onClick, so repeat taps on the same
     * icon are ignored meanwhile; what 0 enables the off icon, what 1 the on icon.
     */
    private val uiHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> lightOffIcon.isEnabled = true
                1 -> lightOnIcon.isEnabled = true
            }
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun rotateFabClose() {
        // Swings from -135 degrees past 20 back to 0 over 500 ms, undoing rotateFabOpen with a
        // small overshoot.
        ObjectAnimator.ofFloat(flashFab, "rotation", -135f, 20f, 0f).apply {
            duration = 500
            start()
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun rotateFabOpen() {
        // Turns the button to -135 degrees and holds it there while the menu is open.
        ObjectAnimator.ofFloat(flashFab, "rotation", 0f, -135f, -135f).apply {
            duration = 500
            start()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fb_flash_light_layout
    }

    /**
     * On Lollipop and up drops the title bar and makes the window fullscreen.
     */
    override fun initData() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun initListeners() {
        // Devices without a camera flash are finished; startBlink also skips the torch when this
        // is false.
        hasFlash = hasFlashFeature()
        if (!hasFlash) {
            finish()
        }
        // Applies the persisted skin resource to the background layout.
        val skinLayout = findCachedView(R.id.flashView) as LinearLayout?
        skinLayout?.setBackgroundResource(SkinManager.getCurrentSkin(this))

        // Daily counters are reset when the stored day differs from today
        if (AppUtils.getString(applicationContext, "last_day", "") != AppUtils.today()) {
            AppUtils.putInt(applicationContext, "splash_times", 0)
            AppUtils.putInt(applicationContext, "preview_times", 0)
            AppUtils.putString(applicationContext, "last_day", AppUtils.today())
        }
        // Fills skins here; showSkinPopup builds its adapter from this list each time it opens.
        loadSkins()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is treated as the return from the rating flow and handed to
        // AppUtils.onRateReturned.
        if (requestCode == 0) {
            AppUtils.onRateReturned(this)
        }
    }

    /**
     * Priority on back: the rating dialog if due, else closing an open menu, else the normal back
     * action.
     */
    override fun onBackPressed() {
        val rateClicked = AppUtils.getFlag(this, "click_rate_us")
        val finishCount = AppUtils.getInt(this, "finish_times")
        val rateCount = AppUtils.getInt(this, "rate_show_times")
        var triggerInterval = 3
        var maxShowTimes = 30
        // Empty values keep the default thresholds
        try {
            val remoteTrigger = ""
            if (remoteTrigger != "") triggerInterval = Integer.parseInt(remoteTrigger)
            val remoteMax = ""
            if (remoteMax != "") maxShowTimes = Integer.parseInt(remoteMax)
        } catch (ignored: Exception) {
        }

        // Example with the defaults: finish_times 6 and rate_show_times 2 give 6 % 3 == 0 and 2 <=
        // 30, so the dialog shows unless already shown or the rate flag is set; finish_times 7
        // skips it, and finish_times 0 passes the modulo test.
        val shouldShowRate = !rateShown
                && !rateClicked
                && "off" != ""
                && rateCount <= maxShowTimes
                && finishCount % triggerInterval == 0

        if (shouldShowRate) {
            // Counted before the dialog opens, so a dismissal without rating still uses up one of
            // maxShowTimes.
            rateShown = true
            AnalyticsManager.getInstance(this).trackEvent("rate_show")
            AppUtils.putInt(this, "rate_show_times", AppUtils.getInt(this, "rate_show_times") + 1)
            val rateDialog = RatingDialogFragment()
            rateDialog.showRatingDialog(supportFragmentManager, NoOpRateCallback)
        } else if (menuOpen) {
            closeMenu()
        } else {
            super.onBackPressed()
        }
    }

    private fun checkFinishing() {
        if (isFinishing) {}
    }

    /**
     * The service is started as well as bound; scrollBinder stays null until onServiceConnected,
     * so earlier selectSound calls are skipped by the safe calls.
     */
    private fun bindScrollService() {
        val serviceIntent = Intent(this, ScrollService::class.java)
        connection = ScrollConnection()
        startService(serviceIntent)
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun initViews() {
        flashFrame = findViewById(R.id.flFlashView)
        modePicker = findViewById(R.id.sspModePicker)
        lightOffIcon = findViewById(R.id.ivLightOff)
        lightOnIcon = findViewById(R.id.ivLightOn)
        findViewById<View>(R.id.ivSkin).setOnClickListener(this)

        // Picker positions follow this list order; the when in onSelected maps each position to a
        // mode and delay.
        val blinkModes = ArrayList<Spanned>()
        blinkModes.add(Html.fromHtml("4<br/>|"))
        blinkModes.add(Html.fromHtml("5<br/>|"))
        blinkModes.add(Html.fromHtml("SOS<br/>|"))
        blinkModes.add(Html.fromHtml("0<br/>|"))
        blinkModes.add(Html.fromHtml("1<br/>|"))
        blinkModes.add(Html.fromHtml("2<br/>|"))
        blinkModes.add(Html.fromHtml("3<br/>|"))
        modePicker.setData(blinkModes)
        modePicker.setOnSelectedListener(object : PickerView.PickerSelectListener {
            override fun onSelected(pickerView: PickerView<*>, position: Int) {
                AnalyticsManager.getInstance(applicationContext).trackEvent("change_blink_mode")
                // Example: position 4 (label "1") strobes with 1000 ms per toggle, so one on-off
                // cycle takes 2 s; position 3 (label "0") keeps the light steady; positions 2 and
                // 3 leave blinkDelay untouched.
                when (position) {
                    0 -> {
                        blinkMode = BLINK_STROBE
                        blinkDelay = 250
                    }
                    1 -> {
                        blinkMode = BLINK_STROBE
                        blinkDelay = 200
                    }
                    2 -> blinkMode = BLINK_SOS
                    3 -> blinkMode = BLINK_STEADY
                    4 -> {
                        blinkMode = BLINK_STROBE
                        blinkDelay = 1000
                    }
                    5 -> {
                        blinkMode = BLINK_STROBE
                        blinkDelay = 500
                    }
                    6 -> {
                        blinkMode = BLINK_STROBE
                        blinkDelay = 333
                    }
                    else -> blinkMode = BLINK_STROBE
                }
            }
        })
        modePicker.setOnScrollListener(object : PickerView.PickerScrollListener {
            override fun onScrolled() {
                // Plays selectSound(2) on each scroll once the service has bound.
                scrollBinder?.selectSound(2)
            }
        })

        lightOnIcon.setOnClickListener(this)
        lightOffIcon.setOnClickListener(this)
        // Starts in the off state: only the off icon is visible and tappable.
        lightOnIcon.visibility = View.GONE
        lightOffIcon.visibility = View.VISIBLE
        lightOnIcon.isEnabled = false
        lightOffIcon.isEnabled = true

        flashFab = findViewById(R.id.fabFlashLight)
        flashFab.setOnClickListener(this)
        menuFab1 = findViewById(R.id.miniFab01)
        menuFab2 = findViewById(R.id.miniFab02)
        menuFab1.setOnClickListener(this)
        menuFab2.setOnClickListener(this)
    }

    /**
     * Each call flips menuOpen; opening shows both mini buttons and runs the inflated animator on
     * the second one, closing only hides them and rotates back.
     */
    private fun toggleMenu() {
        menuOpen = !menuOpen
        if (menuOpen) {
            menuFab1.visibility = View.VISIBLE
            menuFab2.visibility = View.VISIBLE
            rotateFabOpen()
            // menuAnimSet is null when the animator resource is not an AnimatorSet, and then only
            // the rotation runs.
            menuAnimSet?.setTarget(menuFab2)
            menuAnimSet?.start()
        } else {
            menuFab1.visibility = View.GONE
            menuFab2.visibility = View.GONE
            rotateFabClose()
        }
    }

    private fun openSettings() {
        // Stops blinking and switches the torch off before leaving this screen.
        resetLightIcons()
        val intent = Intent(this, SettingActivity::class.java)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun openBlActivity() {
        // As in openSettings, the torch is switched off before the new screen starts.
        resetLightIcons()
        val intent = Intent(this, BLActivity::class.java)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Puts the UI into the off state and ends the blink thread; stopBlink also turns the torch off
     * and clears lightOn, while lightOnIcon keeps its enabled state.
     */
    private fun resetLightIcons() {
        lightOnIcon.visibility = View.GONE
        lightOffIcon.visibility = View.VISIBLE
        lightOffIcon.isEnabled = true
        stopBlink()
    }

    /**
     * Unlike toggleMenu this always ends closed, even if the menu was already closed, and still
     * plays the closing rotation.
     */
    private fun closeMenu() {
        rotateFabClose()
        menuFab1.visibility = View.GONE
        menuFab2.visibility = View.GONE
        menuOpen = false
    }

    @SuppressLint("ResourceType")
    private fun loadAnimators() {
        // as? yields null for any other animator type; both fields then stay null and toggleMenu
        // skips the animation.
        animSet = AnimatorInflater.loadAnimator(this, R.anim.translate) as? AnimatorSet
        menuAnimSet = animSet
    }

    /**
     * Decides how setTorch reaches the flash, so it has to run before the first setTorch call.
     */
    private fun setupCamera() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setTransitionName(flashFrame, "flashView")
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On API 23 and up the torch is driven by CameraManager.setTorchMode with the first
            // back-facing camera that reports a flash.
            cameraManager = getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            cameraId = findFlashCameraId()
            cameraMode = MODE_CAMERA_MANAGER
        } else {
            // Below API 23 the legacy Camera is opened up front when the flash feature exists;
            // cameraMode is legacy either way, and setTorch retries openCamera while camera is
            // null.
            if (hasFlashFeature()) {
                openCamera()
                cameraMode = MODE_LEGACY_CAMERA
            } else {
                cameraMode = MODE_LEGACY_CAMERA
            }
        }
    }

    private fun requestCameraPermission() {
        // Asks for CAMERA only on API 21 through 23 inclusive; other versions return without
        // asking.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.CAMERA)
            PermissionRequester.requestPermissions(this, permissions, true)
        }
    }

    private fun loadSkins() {
        val allSkins = SkinManager.getSkins()
        for (skinId in allSkins) {
            // Wraps each skin resource id for SkinAdapter.
            skins.add(IntBox(skinId))
        }
    }

    private fun setupSkinRecycler() {
        // A new adapter is built each time the popup opens, over the shared skins list.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        skinRecycler.layoutManager = layoutManager
        skinAdapter = SkinAdapter(object : SkinAdapter.OnSkinSelectListener {
            override fun onSkinSelected(skinResId: Int) {
                // Persists the chosen skin, applies it to the background at once and closes the
                // popup.
                SkinManager.setCurrentSkin(this@HomeAct, skinResId)
                val skinLayout = findCachedView(R.id.flashView) as LinearLayout?
                skinLayout?.setBackgroundResource(skinResId)
                popupWindow?.dismiss()
            }
        }, skins)
        skinRecycler.adapter = skinAdapter
    }

    /**
     * Returns the real display width in pixels; on API 17 and up getRealMetrics is called
     * directly, below that through reflection, and 0 if reflection throws.
     */
    private fun getScreenWidth(activity: HomeAct): Int {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(outMetrics)
            return outMetrics.widthPixels
        }
        return try {
            val getRealMetrics = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics::class.java)
            getRealMetrics.invoke(display, outMetrics)
            outMetrics.widthPixels
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    private fun showSkinPopup(anchorView: View) {
        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_skin_select_layout, null)
        skinRecycler = popupView.findViewById(R.id.skin_rv)
        setupSkinRecycler()
        // Width 19/20 of the screen plus an x offset of 1/40 leaves equal side margins: on a 1080
        // px screen the popup is 1026 px wide from x 27, ending 27 px from the right edge.
        popupWindow = PopupWindow(popupView, getScreenWidth(this) * 19 / 20, WindowManager.LayoutParams.WRAP_CONTENT, true)
        popupWindow?.isTouchable = true
        popupWindow?.animationStyle = R.style.popwin_anim_style
        popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow?.isOutsideTouchable = true
        val xOffset = getScreenWidth(this) / 40
        val offsets = calcPopupOffset(anchorView, popupView)
        // Only the vertical offset from calcPopupOffset is used; the horizontal position comes
        // from xOffset above.
        popupWindow?.showAtLocation(anchorView, Gravity.NO_GRAVITY, xOffset, offsets[1])
    }

    /**
     * Returns screen coordinates that centre the content over the anchor and place it directly
     * above; measure(0, 0) passes unspecified specs so the content reports its natural size before
     * display. Example: anchor at (500, 1500), 100 px wide, content 400x300 gives x 500 - 200 + 50
     * = 350 and y 1500 - 300 = 1200.
     */
    private fun calcPopupOffset(anchorView: View, contentView: View): IntArray {
        val offsets = IntArray(2)
        val loc = IntArray(2)
        anchorView.getLocationOnScreen(loc)
        contentView.measure(0, 0)
        val popupHeight = contentView.measuredHeight
        val popupWidth = contentView.measuredWidth
        val xOffset = loc[0] - popupWidth / 2 + anchorView.measuredWidth / 2
        val yOffset = loc[1] - popupHeight
        offsets[0] = xOffset
        offsets[1] = yOffset
        return offsets
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivSkin -> {
                AnalyticsManager.getInstance(this).trackEvent("flashliaght_skin_click")
                showSkinPopup(v)
            }
            R.id.ivLightOff -> {
                // Turning on: the off icon is disabled right away and the on icon is enabled again
                // 200 ms later through uiHandler.
                showLightOn()
                lightOffIcon.isEnabled = false
                scrollBinder?.selectSound(0)
                uiHandler.sendEmptyMessageDelayed(1, 200)
                AnalyticsManager.getInstance(this).trackEvent("turn_on_flashlight")
            }
            R.id.ivLightOn -> {
                // Turning off mirrors the on branch, then stopBlink joins the blink thread and
                // switches the torch off.
                lightOnIcon.visibility = View.GONE
                lightOffIcon.visibility = View.VISIBLE
                lightOnIcon.isEnabled = false
                scrollBinder?.selectSound(1)
                uiHandler.sendEmptyMessageDelayed(0, 200)
                stopBlink()
                AnalyticsManager.getInstance(this).trackEvent("turn_off_flashlight")
            }
            R.id.miniFab01 -> {
                AnalyticsManager.getInstance(this).trackEvent("setting_button_click")
                closeMenu()
                openSettings()
            }
            R.id.miniFab02 -> {
                AnalyticsManager.getInstance(this).trackEvent("screenlight_button_click")
                closeMenu()
                openBlActivity()
            }
            R.id.fabFlashLight -> {
                AnalyticsManager.getInstance(this).trackEvent("floating_button_click")
                toggleMenu()
            }
        }
    }

    /**
     * Shows the on icon and starts the blink loop; startBlink only touches the torch when the
     * device has a flash.
     */
    private fun showLightOn() {
        lightOnIcon.visibility = View.VISIBLE
        lightOffIcon.visibility = View.GONE
        lightOnIcon.isEnabled = true
        startBlink()
    }

    private fun startBlink() {
        if (hasFlash) {
            // The torch goes on before the thread starts, so steady mode finds lightOn already
            // true and strobe or SOS begin by turning it off.
            torchOn()
            blinking = true
            // The previous thread is interrupted without a join; it ends at its next sleep, which
            // throws because of the pending interrupt.
            if (blinkThread != null) {
                blinkThread!!.interrupt()
            }
            blinkThread = BlinkThread()
            blinkThread!!.start()
        }
    }

    private fun stopBlink() {
        // Cleared before the interrupt so the loop cannot start another pass.
        blinking = false
        if (blinkThread != null) {
            blinkThread!!.interrupt()
            // The thread may be past its loop check; it ends before the torch goes off so it
            // cannot switch it back on.
            blinkThread!!.join()
        }
        setTorch(false)
        lightOn = false
    }

    /**
     * Called from the UI thread and from BlinkThread; with cameraMode 0 neither branch runs and
     * only lightOn is updated.
     */
    private fun setTorch(enabled: Boolean) {
        when (cameraMode) {
            MODE_CAMERA_MANAGER -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                try {
                    cameraManager?.setTorchMode(cameraId, enabled)
                } catch (ignored: Exception) {
                    return
                }
            }
            MODE_LEGACY_CAMERA -> {
                // Without permission the request is fired and camera is left as it was; if it is
                // still null the else branch below resets the UI.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission()
                } else if (camera == null) {
                    openCamera()
                }
                if (camera != null) {
                    try {
                        cameraParams?.flashMode = if (enabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                        camera?.setParameters(cameraParams)
                        // The flash mode is applied through setParameters; the preview starts to
                        // light it and stops to put it out.
                        if (enabled) camera?.startPreview() else camera?.stopPreview()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Can run on BlinkThread, so the icon reset is posted to the UI thread;
                    // clearing blinking ends the loop after its current sleep.
                    blinking = false
                    lightOn = false
                    runOnUiThread {
                        lightOnIcon.visibility = View.GONE
                        lightOffIcon.visibility = View.VISIBLE
                        lightOffIcon.isEnabled = true
                    }
                    return
                }
            }
        }
        // A failed torch call or a camera that could not be opened returned above, so lightOn
        // keeps its state.
        lightOn = enabled
    }

    /**
     * Any exception from the package manager query counts as no flash.
     */
    private fun hasFlashFeature(): Boolean {
        return try {
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun torchOn() {
        setTorch(true)
    }

    private fun openCamera() {
        // On failure camera and cameraParams keep their previous values, and setTorch treats a
        // null camera as unavailable.
        try {
            camera = Camera.open()
            cameraParams = camera?.parameters
        } catch (ignored: Exception) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun findFlashCameraId(): String {
        try {
            val cameraIds = cameraManager!!.cameraIdList
            for (id in cameraIds) {
                val characteristics = cameraManager!!.getCameraCharacteristics(id)
                val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (flashAvailable != null && flashAvailable && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Teardown order: stop the blink thread first so it cannot relight the torch, then switch the
     * torch off, release the legacy camera and unbind the service.
     */
    override fun onDestroy() {
        blinking = false
        if (blinkThread != null) {
            blinkThread!!.interrupt()
            blinkThread!!.join()
        }
        // cameraId is assigned only on the CameraManager path, so legacy devices skip this call.
        if (cameraId != null) {
            setTorch(false)
        }
        if (cameraMode == MODE_LEGACY_CAMERA && hasFlashFeature()) {
            camera?.release()
        }
        unbindService(connection)
        super.onDestroy()
    }

    /**
     * The service is bound and cameraMode chosen before the optional auto-on, so setTorch knows
     * which route to use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkFinishing()
        bindScrollService()
        setupCamera()
        // The preference defaults to true, so the light turns on at launch unless it has been set
        // to false.
        if (AppUtils.getBooleanPref(this, "is_flash_light_auto_open", true)) {
            showLightOn()
        }
        loadAnimators()
        requestCameraPermission()
    }

    inner class ScrollConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // as? leaves scrollBinder null if the binder is another type; a disconnect leaves the
            // last binder in place.
            scrollBinder = binder as? ScrollService.ScrollBinder
        }

        override fun onServiceDisconnected(arg0: ComponentName) {}
    }

    inner class BlinkThread : Thread() {
        /**
         * Runs until blinking is false or the thread is interrupted; an interrupt makes the
         * current or next sleep throw, and the catch ends run.
         */
        override fun run() {
            var patternIndex = 0
            try {
                while (blinking) {
                    // Any pass through a non-SOS mode restarts the SOS pattern
                    if (blinkMode == BLINK_STROBE) {
                        setTorch(!lightOn)
                        sleep(blinkDelay.toLong())
                        patternIndex = 0
                    } else if (blinkMode == BLINK_STEADY) {
                        // Steady mode re-checks every flashDelay ms and relights the torch if it
                        // was turned off meanwhile.
                        if (!lightOn) {
                            setTorch(true)
                        }
                        blinkDelay = flashDelay
                        sleep(blinkDelay.toLong())
                        patternIndex = 0
                    } else {
                        // SOS: on-times follow blinkPattern, off-times are short with a longer pause after each full pattern
                        val nextDelay = blinkPattern[patternIndex]
                        // Trace from lit at index 0: off for 1000 ms, on for blinkPattern[0] = 300
                        // ms (index 1), off 200 ms, on 300 ms, and so on through the 600 ms
                        // entries; after the ninth entry the index wraps to 0, so the next off gap
                        // is the 1000 ms pause again.
                        val wasOn = lightOn
                        setTorch(!lightOn)
                        if (wasOn) {
                            blinkDelay = if (patternIndex == 0) 1000 else flashDelay
                        } else {
                            blinkDelay = nextDelay
                            patternIndex++
                            if (patternIndex == 9) patternIndex = 0
                        }
                        sleep(blinkDelay.toLong())
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * Values for cameraMode; its initial 0 is neither.
         */
        private const val MODE_CAMERA_MANAGER = 1
        private const val MODE_LEGACY_CAMERA = 2
        /**
         * Steady-mode poll interval and SOS off gap, in milliseconds.
         */
        private const val flashDelay = 200
        /**
         * Values for blinkMode, set by the picker and read on each BlinkThread pass.
         */
        private const val BLINK_STEADY = 1
        private const val BLINK_STROBE = 2
        private const val BLINK_SOS = 3
    }

    /**
     * Nine SOS on-times in milliseconds; the wrap at 9 in BlinkThread matches this length.
     */
    private val blinkPattern = intArrayOf(300, 300, 300, 600, 600, 600, 300, 300, 300)

    private lateinit var flashFrame: FrameLayout
    private lateinit var modePicker: StringScrollPicker
    private lateinit var lightOffIcon: ImageView
    private lateinit var lightOnIcon: ImageView
    private lateinit var flashFab: FloatingActionButton
    private lateinit var menuFab1: FloatingActionButton
    private lateinit var menuFab2: FloatingActionButton
    /**
     * Assigned in bindScrollService and passed to unbindService in onDestroy.
     */
    private lateinit var connection: ScrollConnection
    private var scrollBinder: ScrollService.ScrollBinder? = null
    private var cameraManager: CameraManager? = null
    /**
     * Null until setupCamera runs on API 23 and up.
     */
    private var cameraId: String? = null
    private var camera: Camera? = null
    private var cameraParams: Camera.Parameters? = null
    private val skins = ArrayList<IntBox>()
    private lateinit var skinRecycler: RecyclerView
    private lateinit var skinAdapter: SkinAdapter
    private var animSet: AnimatorSet? = null
    private var menuAnimSet: AnimatorSet? = null
    private val cachedViews = HashMap<Int, View?>()

    /**
     * Caches each findViewById result; a stored null reads as missing, so a failed lookup is
     * retried on the next call.
     */
    override fun findCachedView(id: Int): View? {
        var view = cachedViews[id]
        if (view == null) {
            view = findViewById(id)
            cachedViews[id] = view
        }
        return view
    }
}
