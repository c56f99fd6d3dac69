package com.cydelor.common.utils

import android.os.Trace

/** The company's trace helper: marks a named section in the system trace. */
object TraceUtils {
    @JvmStatic
    fun begin(section: String) = Trace.beginSection(section)

    @JvmStatic
    fun end(section: String) = Trace.endSection()
}
