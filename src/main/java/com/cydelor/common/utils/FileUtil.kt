package com.cydelor.common.utils

import java.io.File

/** The company's file helper. */
object FileUtil {
    @JvmStatic
    fun deleteFile(path: String): Boolean = File(path).delete()
}
