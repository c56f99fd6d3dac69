package com.deepfake.facemagic

import android.content.Intent
import com.lanrovo.face_ai.flutter_plugin_entry.CmpPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.DeviceInfoHandler
import com.lanrovo.face_ai.flutter_plugin_entry.DownloadCacheViewPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.GalleryPickerPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.NoFaceDialogHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's activity: when the engine is configured it sets each handler on its channel (names in README). */
class MainActivity : FlutterFragmentActivity() {
    private lateinit var galleryPicker: GalleryPickerPlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, CHANNEL_DEVICE_INFO).setMethodCallHandler(DeviceInfoHandler(this))
        MethodChannel(messenger, CHANNEL_CMP).setMethodCallHandler(CmpPlugin(this))
        flutterEngine.plugins.add(DownloadCacheViewPlugin())
        galleryPicker = GalleryPickerPlugin(this, cacheDir)
        MethodChannel(messenger, CHANNEL_GALLERY_PICKER).setMethodCallHandler { call, result ->
            when (call.method) {
                "pickSingleImage" -> galleryPicker.pickSingleImage(call, result)
                "pickGalleryImage" -> galleryPicker.pickGalleryImage(call, result)
                "pickGalleryVideo" -> galleryPicker.pickGalleryVideo(call, result)
                else -> result.notImplemented()
            }
        }
        val noFaceChannel = MethodChannel(messenger, CHANNEL_NO_FACE_DIALOG)
        noFaceChannel.setMethodCallHandler(NoFaceDialogHandler(this, noFaceChannel))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        galleryPicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        galleryPicker.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val CHANNEL_DEVICE_INFO = "com.deepfake.facemagic/device_info"
        const val CHANNEL_CMP = "com.deepfake.facemagic/cmp"
        const val CHANNEL_GALLERY_PICKER = "com.deepfake.facemagic/gallery_picker"
        const val CHANNEL_NO_FACE_DIALOG = "com.deepfake.facemagic/no_face_dialog"
    }
}
