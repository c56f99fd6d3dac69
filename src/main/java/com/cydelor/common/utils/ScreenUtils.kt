/*
 * Reads the display width in pixels from the context's resources.
 */
package com.cydelor.common.utils

import android.content.Context

/** The company's screen helper. */
object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
