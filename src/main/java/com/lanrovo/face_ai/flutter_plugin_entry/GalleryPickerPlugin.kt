/*
 * Launches an in-app gallery screen for Flutter image and video picks, and routes its activity
 * result back to the waiting Dart call. Each pick method claims a single pending slot through
 * beginRequest and starts GallerySingleActivity with a request code and an intent_from_type extra.
 * onActivityResult later answers the stored result and clears the slot. Single picks reply with a
 * one-item path list; gallery picks reply with a map looked up by path in the shared
 * pendingResults cache. The companion also shows a full-screen dialog for when no face is
 * detected.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import com.melnetor.gallery.Gallery
import com.melnetor.gallery.Property
import com.deepfake.facemagic.R
import com.lanrovo.face_ai.gallery.GallerySingleActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File

/**
 * 相册选择插件
 */
class GalleryPickerPlugin(private val activity: Activity, file: File) :
    PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {

    // Pending method call to obtain an image
    private var pendingResult: MethodChannel.Result? = null
    /**
     * pendingResult and pendingCall are set together by beginRequest and cleared together by
     * clearPending; a non-null pendingResult means a pick is in flight.
     */
    private var pendingCall: MethodCall? = null

    /**
     * 清除异步回调
     */
    private fun clearPending() {
        pendingResult = null
        pendingCall = null
    }

    /**
     * Null or empty maps are sent as an empty HashMap, so Dart always gets a map. Each reply
     * clears the slot, and with no pending result the method does nothing.
     */
    private fun replyWithMap(map: Map<String, Any>?) {
        if (pendingResult == null) {
            return
        }
        if (map == null || map.isEmpty()) {
            pendingResult!!.success(HashMap<String, Any>())
            clearPending()
            return
        }
        pendingResult!!.success(map)
        clearPending()
    }

    private fun replyAlreadyActive(result: MethodChannel.Result) {
        result.error("already_active", "Image picker is already active", null)
    }

    /**
     * Replies with a list holding exactly one entry, which is null when nothing was picked.
     */
    private fun replyWithPath(picturePath: String?) {
        if (pendingResult == null) {
            return
        }
        val list = ArrayList<String?>()
        list.add(picturePath)
        pendingResult!!.success(list)
        clearPending()
    }

    /**
     * 执行挑选图片等异步操作，已有未完成的请求时返回 false
     */
    private fun beginRequest(
        call: MethodCall,
        result: MethodChannel.Result
    ): Boolean {
        // Only one request may be pending; a second call made while one is active returns false
        // here and is answered with already_active by the caller, leaving the first request
        // untouched.
        if (pendingResult != null) {
            return false
        }
        pendingCall = call
        pendingResult = result
        return true
    }

    fun pickSingleImage(call: MethodCall, result: MethodChannel.Result) {
        if (!beginRequest(call, result)) {
            replyAlreadyActive(result)
            return
        }
        val intent = Intent()
        //  设置flutter启动allery单列选择
        intent.putExtra("intent_from_type", 1)
        // Type 1 is paired with REQUEST_IMAGE_SINGLE and asks for photos only; its result comes
        // back as a path list.
        Gallery.build(Property.ONLY_PHOTO).addIntent(intent)
            .exec(activity, REQUEST_IMAGE_SINGLE, GallerySingleActivity::class.java)
    }

    fun pickGalleryImage(call: MethodCall, result: MethodChannel.Result) {
        if (!beginRequest(call, result)) {
            replyAlreadyActive(result)
            return
        }
        val intent = Intent()
        //  设置flutter启动allery单列选择
        intent.putExtra(
            "intent_from_type",
            2
        )
        // Type 2 is paired with REQUEST_IMAGE; its result comes back as a map taken from
        // pendingResults.
        Gallery.build(Property.ONLY_PHOTO).preferVideo(false).addIntent(
            intent
        )
            .exec(activity, REQUEST_IMAGE, GallerySingleActivity::class.java)
    }

    fun pickGalleryVideo(call: MethodCall, result: MethodChannel.Result) {
        if (!beginRequest(call, result)) {
            replyAlreadyActive(result)
            return
        }
        val intent = Intent()
        //  设置flutter启动allery单列选择
        intent.putExtra(
            "intent_from_type",
            2
        )
        // Uses the same request code as pickGalleryImage, so onActivityResult answers both the
        // same way; only Property.ALL and preferVideo(true) differ in what the gallery is asked to
        // show.
        Gallery.build(Property.ALL).preferVideo(true).addIntent(
            intent
        )
            .exec(activity, REQUEST_IMAGE, GallerySingleActivity::class.java)
    }


    fun checkPendingCall() {
        if (pendingCall == null) {
            return
        }
    }

    /**
     * 处理相册页面返回的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            //  选择单个
            REQUEST_IMAGE_SINGLE -> {
                // A cancelled or empty result still replies, with a null path, so the Dart call
                // completes.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    //reply with null to prevent reply hasn't received
                    replyWithPath(null)
                    return true
                }
                val picturePath = data.getStringExtra("intent_file_path")
                replyWithPath(picturePath)
            }
            //  选择相册或视频
            REQUEST_IMAGE -> {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    replyWithMap(null)
                    return true
                }
                val path = data.getStringExtra("intent_file_path")
                // 已存有该路径对应的map时直接返回
                var map: Map<String, Any>? = pendingResults.remove(path)
                if (null != map) {
                    replyWithMap(map)
                    return true
                }
                replyWithMap(null)
            }
            else -> return false
        }
        // Returning true tells Flutter the result was handled; other request codes return false so
        // other listeners can handle them.
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        var permissionGranted = false
        if (grantResults.size > 0) {
            permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    companion object {
        private const val REQUEST_IMAGE_SINGLE = 2357
        private const val REQUEST_IMAGE = 2361

        // 按文件路径缓存的相册结果
        @JvmField
        var pendingResults: MutableMap<String?, Map<String, Any>> = HashMap()

        /**
         * 显示未检测到人脸的弹窗，弹窗关闭时回调 clickListener
         */
        @JvmStatic
        fun showNoFaceDialog(context: Context, clickListener: View.OnClickListener?) {
            // Before the dialog is built, a face_detect_error_popup logEvent call is sent over
            // NoFaceDialogHandler's shared channel when that channel is not null.
            val eventParams = HashMap<String, Any>()
            eventParams["eventName"] = "face_detect_error_popup"
            NoFaceDialogHandler.getSharedChannel()?.invokeMethod("logEvent", eventParams)
            val noFaceDialog =
                Dialog(context, R.style.noface_AlterDialog)
            // clickListener runs on any dismissal and receives a null view, so it must not rely on
            // its argument.
            noFaceDialog.setOnDismissListener(DialogInterface.OnDismissListener {
                clickListener?.onClick(null)
            })
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_alter_noface, null)
            view.setOnClickListener(DismissOnClickListener(noFaceDialog))
            noFaceDialog.setContentView(view)

            // From API 30, the status and navigation bars are hidden through the insets
            // controller; older versions use the legacy immersive-sticky flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                noFaceDialog.window!!.decorView.windowInsetsController!!.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            } else {
                noFaceDialog.window!!.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
            val windowLayoutParams = noFaceDialog.window!!.attributes
            // MATCH_PARENT in both directions makes the dialog fill the window.
            windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            windowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            noFaceDialog.window!!.attributes = windowLayoutParams
            // The dialog cannot be cancelled by back or by an outside touch, so it closes only
            // through its own click handlers.
            noFaceDialog.setCanceledOnTouchOutside(false)
            noFaceDialog.setCancelable(false)
            val confirmTv = noFaceDialog.findViewById<TextView>(R.id.alter_dialog_confirm)
            confirmTv.setOnClickListener(ConfirmClickListener(noFaceDialog))
            // A failure to show is printed and not rethrown, so the caller continues.
            try {
                noFaceDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
