/*
 * Each test serves the files under example/media through FolderMediaStore, starts MainActivity and
 * drives the picker and dialog screens through Screens, tapping and answering permission requests
 * as a person would. Calls are sent with waitMs = 0, and their value is read only after the taps
 * that end the pick.
 */
package com.deepfake.facemagic

import com.melnetor.gallery.GalleryDataServer
import mediastore.FolderMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The gallery as Dart reaches it (J7, J8) over example/media, and the no-face dialog (J5). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    private val media = File(System.getProperty("project.root", ".."), "example/media")
    private lateinit var dart: Dart
    private lateinit var screens: Screens

    @Before
    fun start() {
        FolderMediaStore.setFolder(media)
        Robolectric.setupContentProvider(FolderMediaStore::class.java, "media")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = Dart(main.get())
        screens = Screens(main)
    }

    /**
     * update runs after each call, so an activity that the call started is on top before the next
     * tap.
     */
    private fun pick(method: String): Dart.Reply =
        dart.call(MainActivity.CHANNEL_GALLERY_PICKER, method, waitMs = 0).also { screens.update() }

    @Test
    fun singlePickAnswersThePathOfTheTappedPictureAndNullOnCancel() {
        val reply = pick("pickSingleImage")
        screens.answerPermission(granted = true)
        // A second pick while the first is still open is refused with the already_active error.
        assertEquals("already_active: Image picker is already active", pick("pickGalleryImage").error)
        val buckets = GalleryDataServer.getInstance(screens.top).getDataBuckets()!!
        // The first bucket counts all three files; the rest are the two folders, Camera with 2 and
        // Screenshots with 1, in any order.
        assertEquals("All files" to 3, buckets[0].bucket_display_name to buckets[0].count)
        assertEquals(setOf("Camera" to 2, "Screenshots" to 1), buckets.drop(1).map { it.bucket_display_name to it.count }.toSet())
        screens.tap("recyclerview", 1)
        assertEquals(listOf(File(media, "Camera/sunset.jpg").path), reply.value)

        val cancelled = pick("pickSingleImage")
        screens.tap("galleryTopBackBtn")
        // Backing out of the gallery answers a list holding a single null.
        assertEquals(listOf(null), cancelled.value)
    }

    @Test
    fun galleryPicksAnswerTheTappedItemsMap() {
        val video = pick("pickGalleryVideo")
        screens.answerPermission(granted = true)
        // After switching to tab 1, item 0 is the clip, answered as a map of path, name, isVideo,
        // a Long duration and a content URI.
        screens.tap("tabLayout", 1)
        screens.tap("recyclerview", 0)
        val clip = File(media, "Camera/clip.mp4").path
        assertEquals(mapOf("path" to clip, "name" to "clip.mp4", "isVideo" to true, "duration" to 2000L,
            "uri" to "content://media/external/video/media/1"), video.value)

        val image = pick("pickGalleryImage")
        screens.tap("recyclerview", 0)
        assertEquals(File(media, "Screenshots/sky.jpg").path, (image.value as Map<*, *>)["path"])
        assertEquals(false, (image.value as Map<*, *>)["isVideo"])
    }

    @Test
    fun refusedPermissionShowsTheRetryDialogWhoseNoCancelsThePick() {
        val reply = pick("pickSingleImage")
        screens.answerPermission(granted = false)
        screens.tap("tv_dialog_no")
        assertEquals(listOf(null), reply.value)
    }

    @Test
    fun noFaceDialogLogsToDartAndAnswersTrueOnConfirm() {
        val reply = dart.call(MainActivity.CHANNEL_NO_FACE_DIALOG, "showNoFaceDialog", waitMs = 0)
        // Showing the dialog first sends Dart a single logEvent call carrying
        // face_detect_error_popup; the reply stays open until confirm is tapped.
        assertEquals(Triple(MainActivity.CHANNEL_NO_FACE_DIALOG, "logEvent", mapOf("eventName" to "face_detect_error_popup")),
            dart.calls.single())
        assertTrue(!reply.done)
        screens.tap("alter_dialog_confirm")
        assertEquals(true, reply.value)
    }
}
