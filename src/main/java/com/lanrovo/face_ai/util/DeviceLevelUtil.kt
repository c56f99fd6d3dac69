/*
 * Rates the device by total RAM and CPU core count. Each level needs both of its thresholds to
 * hold.
 */
package com.lanrovo.face_ai.util

import android.app.ActivityManager
import android.content.Context

/** Rates the device from its memory and cores: 0 low, 1 middle, 2 high. */
object DeviceLevelUtil {
    const val LEVEL_LOW = 0
    const val LEVEL_MIDDLE = 1
    const val LEVEL_HIGH = 2

    /**
     * Bytes in a gibibyte, as a Long so that 6 * GB cannot overflow Int.
     */
    private const val GB = 1024L * 1024 * 1024

    @JvmStatic
    fun getDeviceLevel(context: Context): Int {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        val cores = Runtime.getRuntime().availableProcessors()
        return when {
            // Example: 8 GB with 6 cores fails the high test because it has fewer than 8 cores,
            // and rates as middle.
            memoryInfo.totalMem >= 6 * GB && cores >= 8 -> LEVEL_HIGH
            memoryInfo.totalMem >= 3 * GB && cores >= 4 -> LEVEL_MIDDLE
            else -> LEVEL_LOW
        }
    }
}
