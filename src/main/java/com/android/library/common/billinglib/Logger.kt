package com.android.library.common.billinglib

import android.util.Log

/** Billing's log, to the Android log under "[IAP]", filtered by its level. */
class Logger {
    private var logLevel = LogLevel.DEBUG

    fun setLogLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
    }

    fun debug(msg: String) {
        if (logLevel <= LogLevel.DEBUG) Log.d(TAG, msg)
    }

    fun info(msg: String) {
        if (logLevel <= LogLevel.INFO) Log.i(TAG, msg)
    }

    fun error(tag: String, msg: String) {
        if (logLevel <= LogLevel.ERROR) Log.e(tag, msg)
    }

    private companion object {
        const val TAG = "[IAP]"
    }
}
