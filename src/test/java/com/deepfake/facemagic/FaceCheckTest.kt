/*
 * Draws two 400 by 480 JPEGs, one plain blue and one with a skin-coloured oval, and sends each
 * file's path to isCheckImageFace. The face picture answers true, keeps its untouched original as
 * face_org.jpg in the same folder and is itself replaced by a smaller crop. The plain picture
 * answers false, keeps the same bytes and gets no _org file.
 */
package com.deepfake.facemagic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceCheckTest {
    private fun picture(file: File, withFace: Boolean) {
        val bitmap = Bitmap.createBitmap(400, 480, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(90, 143, 200))
        // The oval fills the box from x 160 to 240 and y 180 to 290, which is 80 by 110; the check
        // is expected to find a face there.
        if (withFace) canvas.drawOval(160f, 180f, 240f, 290f, Paint().apply { color = Color.rgb(224, 172, 136) })
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun size(file: File) = BitmapFactory.decodeFile(file.path).let { listOf(it.width, it.height) }

    @Test
    fun facePictureIsKeptAndCroppedToTheFacePlainOneIsLeft() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The folder bears the picture's name: only the file name gets the "_org" suffix.
        val face = File(activity.cacheDir, "face/face.jpg").also { picture(it, true) }
        val plain = File(activity.cacheDir, "plain.jpg").also { picture(it, false) }
        val plainBytes = plain.readBytes()
        val dart = Dart(activity)

        // Growing 80 x 110 by its own size on each side gives 240 x 330, and cutting each side
        // down to a multiple of 16 gives 240 x 320, the size checked below.
        assertEquals(true, dart.call(MainActivity.CHANNEL_FACE_CHECK, "isCheckImageFace", face.path).value)
        assertEquals(listOf(400, 480), size(File(face.parentFile, "face_org.jpg")))
        // The face box (80 x 110 at 160, 180) grown by its size on each side, cut to multiples of 16.
        assertEquals(listOf(240, 320), size(face))

        assertEquals(false, dart.call(MainActivity.CHANNEL_FACE_CHECK, "isCheckImageFace", plain.path).value)
        assertArrayEquals(plainBytes, plain.readBytes())
        assertTrue(activity.cacheDir.list()!!.none { it.startsWith("plain_org") })
    }
}
