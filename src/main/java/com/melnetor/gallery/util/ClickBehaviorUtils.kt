package com.melnetor.gallery.util

import android.os.SystemClock

/** Tells a repeated tap on the same item from a new one. */
object ClickBehaviorUtils {
    private const val INTERVAL_MS = 500
    private var lastId = 0
    private var lastTime = 0L

    fun isDoubleClick(id: Int): Boolean {
        val now = SystemClock.elapsedRealtime()
        val isDouble = id == lastId && now - lastTime < INTERVAL_MS
        lastId = id
        lastTime = now
        return isDouble
    }
}
