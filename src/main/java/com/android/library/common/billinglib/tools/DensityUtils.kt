/*
 * Window and display helpers that read the full physical display size, size dialogs to it, check
 * the device maker and SDK level, let a window draw into the cutout, switch to sticky immersive
 * fullscreen, set status bar icon color and compare the screen's aspect ratio with fixed
 * thresholds. The methods share no state: fullscreenImplyHideState calls fitsNotchScreen before
 * setting its flags, and both aspect checks read their size from getAvailableScreenSize.
 */
package com.android.library.common.billinglib.tools

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.cydelor.common.utils.ScreenUtils
import java.util.Locale

object DensityUtils {
    const val STATUS_HEIGHT_DEFAULT = 0

    fun getColor(context: Context, id: Int): Int {
        return ContextCompat.getColor(context, id)
    }

    /**
     * 获取屏幕的“真实”尺寸（包含导航栏、刘海区域）。
     */
    private fun getAvailableScreenSize(activity: Activity): Point {
        val wm = activity.windowManager
        val display = wm.defaultDisplay
        // getRealMetrics reports the whole display, including areas taken by system bars, rather
        // than only the app's usable area.
        val metrics = DisplayMetrics()
        //屏幕的尺寸（包含导航栏、刘海区域）
        display.getRealMetrics(metrics)
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * 获取“真实”窗口高度。
     */
    private fun getRealHeight(window: Window): Int {
        val display: Display = window.windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        return realMetrics.heightPixels
    }

    /**
     * 获取“真实”窗口宽度。
     */
    fun getRealWidth(window: Window): Int {
        val display: Display = window.windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        return realMetrics.widthPixels
    }


    /**
     * 设置弹窗宽高：宽为屏幕宽度，高为“真实”屏幕高度
     */
    fun setWindowAttributesWithDialog(window: Window?) {
        window?.apply {
            val lp = attributes
            lp.width = ScreenUtils.getScreenWidth(context)
            // Height comes from the real display metrics, so it includes system bar areas, while
            // width comes from ScreenUtils.
            lp.height = getRealHeight(window)
            attributes = lp
        }
    }

    fun isVivo(): Boolean {
        // Matches the lowercased manufacturer by substring, so any name containing it counts.
        return Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("vivo")
    }

    fun isOppo(): Boolean {
        return Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("oppo")
    }

    fun isSpecialNotch(): Boolean {
        // True only for that maker on SDK 24 through 27, since both bounds are strict.
        return isVivo() && Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
    }

    fun fitsNotchScreen(window: Window?) {
        window?.apply {
            // The cutout mode field exists from API 28, so older versions leave the window
            // unchanged; any exception while setting it is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val lp = window.attributes
                    lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window.attributes = lp
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     *  沉浸式全屏模式,隐藏状态栏
     */
    fun fullscreenImplyHideState(window: Window?) {
        window?.apply {
            val decorView = window.decorView
            fitsNotchScreen(window)
            // Lays content out behind the status bar and hides it; with sticky immersive, a swipe
            // shows the bars only briefly before they hide again.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * 设置状态栏文字深色
     */
    fun setStatusDeepText(isDeep: Boolean, window: Window?) {
        window?.apply {
            // When the controller is null nothing changes; true asks for dark status bar icons.
            val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
            //设置状态文字深色
            insetsController?.isAppearanceLightStatusBars = isDeep
        }
    }

    /*
    * 屏幕高宽比是否大于2.0
    * */
    fun isLongScreenDevice(activity: Activity): Boolean {
        val screenPoint = getAvailableScreenSize(activity)
        // Float ratio of height to width: 1080x2340 gives about 2.17, so true; 1080x1920 gives
        // about 1.78, so false; in landscape y is below x, so false.
        return screenPoint.y.toFloat() / screenPoint.x > 2.0f
    }

    /*
    * 屏幕高宽比是否小于2.16
    * */
    fun isLongHalfScreenDevice(activity: Activity): Boolean {
        val screenPoint = getAvailableScreenSize(activity)
        // 1080x2340 gives 2.17, so false, while 1080x2160 gives 2.0, so true.
        return screenPoint.y.toFloat() / screenPoint.x < 2.16f
    }

}
