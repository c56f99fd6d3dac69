package com.cydelor.common.utils

import android.util.Log

/** The company's log helper: writes to the Android log. */
object LogUtils {
    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
