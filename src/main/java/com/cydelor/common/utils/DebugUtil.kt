package com.cydelor.common.utils

import android.util.Log

/** The company's debug switch: verbose logs are on when the "DebugUtil" log tag is set to DEBUG on the device. */
object DebugUtil {
    @JvmStatic
    fun enableLog(): Boolean = Log.isLoggable("DebugUtil", Log.DEBUG)
}
