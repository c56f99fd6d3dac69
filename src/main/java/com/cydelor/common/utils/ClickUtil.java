package com.cydelor.common.utils;

import android.os.SystemClock;

/** The company's click guard. */
public final class ClickUtil {
    private static final long INTERVAL_MS = 500;
    private static long lastClick = -INTERVAL_MS;

    /** True when this click follows the previous one within the interval, so it is to be ignored. */
    public static boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean isDouble = now - lastClick < INTERVAL_MS;
        lastClick = now;
        return isDouble;
    }
}
