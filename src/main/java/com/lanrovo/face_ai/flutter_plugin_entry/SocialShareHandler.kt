/*
 * Serves three Flutter calls that hand content or links to other apps. "shareVideo" turns a path
 * into a content or plain Uri, sends it through IntentLauncher to the app picked by the platform
 * number, and answers with a success flag and error text. "jumpIns" and "jumpTikTok" first try to
 * open a profile or link inside the named app and, if no activity can be started, open the link
 * without a package. Each handled call answers true, or the share map, once its intents have been
 * started.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.cydelor.common.utils.LogUtils
import launcher.IntentLauncher
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class SocialShareHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "shareVideo") {
            // "video_url" is required; a missing value throws before any share is tried.
            val path = call.argument<String>("video_url")!!
            val platform = call.argument<Int?>("platform")
            var isSuccess = true
            var fileUri: Uri
            // The type depends only on a case-sensitive ".mp4" ending, so "clip.MP4" or "a.mov" is
            // shared as "image".
            val mimeType: String = if (path.endsWith(".mp4")) {
                "video"
            } else {
                "image"
            }
            var error = ""
            println("currentImagePath $path toShare to $platform")
            fileUri = if (path.startsWith("file://")) {
                FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext
                        .packageName,
                    File(path.toUri().path!!)
                )
            } else {
                path.toUri()
            }
            // facebook Instagram WhatsApp
            when (platform) {
                0 -> {
                    // The share is attempted even when the app is missing; isSuccess then stays
                    // false unless changed, and any exception sets it to false with the error
                    // text.
                    isSuccess = IntentLauncher.isAppInstalled(activity, "com.facebook.katana")
                    try {
                        IntentLauncher.shareToFacebook(activity, fileUri, mimeType)
                    } catch (e: Exception) {
                        error = e.toString()
                        isSuccess = false
                    }
                }
                2 -> {
                    isSuccess = IntentLauncher.isAppInstalled(activity, "com.instagram.android")
                    try {
                        IntentLauncher.shareToInstagram(activity, fileUri, mimeType, false)
                    } catch (e: Exception) {
                        error = e.toString()
                        isSuccess = false
                    }
                }
                1 -> {
                    isSuccess = IntentLauncher.isAppInstalled(activity, "com.whatsapp")
                    try {
                        IntentLauncher.shareToWhatsApp(activity, fileUri, mimeType)
                    } catch (e: Exception) {
                        error = e.toString()
                        isSuccess = false
                    }
                }
                3 -> {
                    try {
                        IntentLauncher.shareMedia(activity, fileUri, mimeType)
                    } catch (e: Exception) {
                        error = e.toString()
                        isSuccess = false
                    }
                }

                else -> {

                }
            }
            // errorCode is 0 in every case; failure is signalled only by isSuccess and the error
            // text.
            val resultMap = mapOf("isSuccess" to isSuccess, "errorCode" to 0, "error" to error)
            result.success(resultMap)
        } else if (call.method == "jumpIns") {
            val designerName = call.argument<String>("designerName")
            val webUrl = call.argument<String>("webUrl")
            LogUtils.log("insJump", "$designerName , $webUrl")
            val uri =
                Uri.parse("http://instagram.com/_u/$designerName")
            val instagramIntent = Intent(Intent.ACTION_VIEW, uri)

            instagramIntent.setPackage("com.instagram.android")
            try {
                // If the Instagram app cannot handle the intent, webUrl is opened instead; an
                // exception from that fallback is not caught.
                activity.startActivity(instagramIntent)
            } catch (e: Exception) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(webUrl)
                    )
                )
            }
            // The result is true whichever of the two intents was started.
            result.success(true)
        } else if (call.method == "jumpTikTok") {
            val uri =
                Uri.parse(call.argument<String>("webUrl"))
            val tikTokIntent = Intent(Intent.ACTION_VIEW, uri)
            tikTokIntent.setPackage("com.zhiliaoapp.musically")
            //检验是否已安装 TikTok
            try {
                activity.startActivity(tikTokIntent)
            } catch (e: Exception) {
                // The fallback reuses the same link with no package set, so the system picks any
                // app that can view it.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

}
