/*
 * Writes a 4 by 3 red PNG into the cache folder and asks the engine for a platform view of type
 * "download-cache-view-type" that is given the file's path. The test then checks that the shown
 * image matches the file in size and colour, and that disposing the view takes it off the screen.
 */
package com.deepfake.facemagic

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadCacheViewTest {
    @Test
    fun viewShowsTheCachedFileUntilDisposed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val file = File(activity.cacheDir, "download.png")
        file.outputStream().use {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val dart = Dart(activity)
        // The reply to view creation is the id that was asked for, 5 here, which dispose uses
        // later to name the view.
        assertEquals(5, dart.createView("download-cache-view-type", 5, mapOf("path" to file.path)).value)

        // The content view's first child is taken as the Flutter view, and the platform view's
        // ImageView as its first child; after dispose it must have no children left.
        val flutterView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val shown = ((flutterView.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(4, 3, Color.RED), listOf(shown.width, shown.height, shown.getPixel(0, 0)))

        dart.call("flutter/platform_views", "dispose", mapOf("id" to 5))
        assertEquals(0, flutterView.childCount)
    }
}
