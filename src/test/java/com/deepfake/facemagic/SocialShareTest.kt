/*
 * Sends share and jump calls on the social-share channel and reads the intents MainActivity starts
 * in response. shareVideo turns a file URI into a content URI whose authority is the app's package
 * name, and points the intent at the package chosen by platform, answering success only when that
 * package is installed. The jump calls open a profile link inside the target package.
 */
package com.deepfake.facemagic

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SocialShareTest {
    /**
     * Both fields are built again for every test method, because JUnit makes a new instance for
     * each one.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)

    private fun call(method: String, arguments: Map<String, Any>) =
        dart.call(MainActivity.CHANNEL_SOCIAL_SHARE, method, arguments).value

    @Test
    fun videoIsSharedThroughTheFileProviderSuccessOnlyWhenTheAppIsInstalled() {
        // Only the package for platform 2 is installed, so platform 2 succeeds with error code 0
        // and an empty error, while platform 0 fails but still starts an intent for its own
        // package.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })
        val video = File(activity.filesDir, "made.mp4").apply { writeBytes(byteArrayOf(1)) }
        val url = Uri.fromFile(video).toString()

        val installed = mapOf("isSuccess" to true, "errorCode" to 0, "error" to "")
        assertEquals(installed, call("shareVideo", mapOf("video_url" to url, "platform" to 2)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.android", intent.`package`)
        assertEquals("video/*", intent.type)
        val shared = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", shared.scheme)
        assertEquals(activity.packageName, shared.authority)

        assertEquals(false, (call("shareVideo", mapOf("video_url" to url, "platform" to 0)) as Map<*, *>)["isSuccess"])
        assertEquals("com.facebook.katana", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun instagramAndTikTokPagesOpenInTheirApps() {
        assertEquals(true, call("jumpIns", mapOf("designerName" to "someone", "webUrl" to "https://instagram.com/someone")))
        val ins = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ins.action)
        assertEquals("com.instagram.android", ins.`package`)
        // The given webUrl is not used: the designer name is put into an http link under the _u
        // path.
        assertEquals("http://instagram.com/_u/someone", ins.dataString)

        assertEquals(true, call("jumpTikTok", mapOf("webUrl" to "https://www.tiktok.com/@someone")))
        val tikTok = shadowOf(activity).nextStartedActivity
        assertEquals("com.zhiliaoapp.musically", tikTok.`package`)
        assertEquals("https://www.tiktok.com/@someone", tikTok.dataString)
    }
}
