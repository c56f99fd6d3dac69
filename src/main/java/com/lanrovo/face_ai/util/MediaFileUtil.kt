package com.lanrovo.face_ai.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import java.io.File
import java.io.IOException

/** Copies the app's pictures and videos out to the public gallery. */
object MediaFileUtil {
    /**
     * Copies the file at [srcPath] under its own name into [saveDir], the public Pictures, Movies or DCIM folder
     * [dirName] that the caller chose, and has the media scanner add the copy to the gallery. Answers the copy's
     * uri, or null when it cannot be made.
     */
    @JvmStatic
    fun copyToExternal(context: Context, srcPath: String, saveDir: String, dirName: String): Uri? = try {
        val copy = File(saveDir, File(srcPath).name)
        File(srcPath).copyTo(copy, overwrite = true)
        MediaScannerConnection.scanFile(context, arrayOf(copy.path), null, null)
        Uri.fromFile(copy)
    } catch (e: IOException) {
        null
    }
}
