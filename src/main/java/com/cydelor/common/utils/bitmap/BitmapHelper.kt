package com.cydelor.common.utils.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream

/** The company's bitmap helper: loads pictures scaled down to a bound and writes bitmaps to files. */
object BitmapHelper {
    /** Decodes the picture at [path], halved as often as it takes to fit in maxWidth x maxHeight; null if unreadable. */
    @JvmStatic
    fun loadDownSampleBitmap(path: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = 1
        while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    /** Writes [bitmap] to [path], as PNG for a ".png" name and as JPEG otherwise. */
    @JvmStatic
    fun saveFile(bitmap: Bitmap, path: String) {
        val format = if (path.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(path).use { bitmap.compress(format, 100, it) }
    }
}
