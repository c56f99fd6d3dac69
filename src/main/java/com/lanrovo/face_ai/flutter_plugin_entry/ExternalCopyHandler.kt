/*
 * Copies a file named in a Flutter call into a facemage folder under public storage, and replies
 * with a file URI string for the result.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment

import com.lanrovo.face_ai.util.MediaFileUtil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/***
 * 复制文件到外部公共目录（Pictures/Movies 或 DCIM）下的 facemage 目录
 */
class ExternalCopyHandler(private val context: Context) :
    MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "copyToExternal") {
            result.notImplemented()
            return
        }


        // The argument must be a String path; the destination keeps the source's file name, and
        // only a lowercase .mp4 suffix marks the file as a video.
        val path = call.arguments as String
        val pathName = File(path).name
        val isVideo = pathName.endsWith(".mp4")

        // Above API 29, videos go to Movies/facemage and other files to Pictures/facemage; at API
        // 29 and below, both go to DCIM/facemage. For /x/a.mp4 on API 30, the target ends in
        // Movies/facemage/a.mp4.
        val savePath =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) Environment.getExternalStoragePublicDirectory(if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                .absolutePath + "/" + "facemage" + "/" else Environment.getExternalStorageDirectory().absolutePath + "/DCIM/facemage/"
        println("org $path to $savePath$pathName")

        // 目标文件已存在时直接返回
        var exists = false
        // An exception while checking leaves exists false, so the copy is attempted.
        try {
            if (File("$savePath$pathName").exists()) {
                exists = true
            }
        } catch (e: Exception) {
        }
        if (exists) {
            // An existing target is returned as it is, without copying again.
            result.success(Uri.fromFile(File("$savePath$pathName")).toString())
            return
        }

        // 复制失败时返回源文件
        val uri = MediaFileUtil.copyToExternal(context, path, savePath, "facemage")
            ?: Uri.fromFile(File(path))
        // When MediaFileUtil returns null, the reply is the source file's URI instead.
        result.success(uri.toString())
    }
}
