package com.cydelor.common.utils

/** The company's log under the name the Flutter billing code uses; it writes through LogUtils. */
object Logger {
    @JvmStatic
    fun log(tag: String, msg: String) = LogUtils.log(tag, msg)
}
