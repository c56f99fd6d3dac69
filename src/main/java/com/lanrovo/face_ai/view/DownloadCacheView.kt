package com.lanrovo.face_ai.view

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import io.flutter.plugin.platform.PlatformView

/** Shows the picture of a downloaded file from the cache, fitted to the view; disposing frees the picture. */
class DownloadCacheView(context: Context, path: String?) : PlatformView {
    private val bitmap = path?.let { BitmapFactory.decodeFile(it) }
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageBitmap(bitmap)
    }

    override fun getView(): View = imageView

    override fun dispose() {
        imageView.setImageDrawable(null)
        bitmap?.recycle()
    }
}
