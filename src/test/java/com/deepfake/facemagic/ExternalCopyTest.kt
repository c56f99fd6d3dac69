/*
 * Copies files from the app's files folder to public storage over the external-copy channel. A
 * .jpg goes into the public Pictures folder and a .mp4 into Movies, each under the same subfolder,
 * and the reply is the copy's file URI. A second copy of the same name is not redone, and a failed
 * copy answers the source's URI.
 */
package com.deepfake.facemagic

import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExternalCopyTest {
    @Test
    fun picturesAndVideosAreCopiedToTheirPublicFolderOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        val copy = { path: String -> dart.call(MainActivity.CHANNEL_EXTERNAL_COPY, "copyToExternal", path).value }
        val picture = File(activity.filesDir, "made.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val video = File(activity.filesDir, "made.mp4").apply { writeBytes(byteArrayOf(4, 5)) }

        val pictureUri = copy(picture.path) as String
        val pictureCopy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "facemage/made.jpg")
        assertEquals(Uri.fromFile(pictureCopy).toString(), pictureUri)
        assertArrayEquals(byteArrayOf(1, 2, 3), pictureCopy.readBytes())
        // The source changes before it is copied again: the same URI comes back and the copy still
        // holds the first bytes, so an existing copy is kept as it is.
        picture.writeBytes(byteArrayOf(9))
        assertEquals(pictureUri, copy(picture.path))
        assertArrayEquals(byteArrayOf(1, 2, 3), pictureCopy.readBytes())

        val videoCopy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "facemage/made.mp4")
        // The extension chooses the folder: made.mp4 ends up under Movies, not Pictures.
        assertEquals(Uri.fromFile(videoCopy).toString(), copy(video.path))
        assertArrayEquals(byteArrayOf(4, 5), videoCopy.readBytes())

        // A copy that cannot be made answers the source.
        val missing = File(activity.filesDir, "missing.jpg")
        assertEquals(Uri.fromFile(missing).toString(), copy(missing.path))
    }
}
