/*
 * Handles the Flutter "showNoFaceDialog" call by showing GalleryPickerPlugin's no-face dialog,
 * whose success click completes the pending result with true. It also publishes its channel
 * through a static holder.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NoFaceDialogHandler(private val context: Activity, channel: MethodChannel) : MethodChannel.MethodCallHandler {

    private val channel: MethodChannel = channel
    companion object {
        /**
         * Holds the channel of the most recently created handler; it stays null until the first
         * handler exists, and each new instance overwrites it.
         */
        private var sharedChannel: MethodChannel? = null
        fun getSharedChannel(): MethodChannel? {
            return sharedChannel
        }
    }
    init {
        sharedChannel = channel
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "showNoFaceDialog") {
            // The result is not answered here; it is completed only when the dialog's click
            // listener fires.
            GalleryPickerPlugin.showNoFaceDialog(context, SuccessClickListener(result))
        } else {
            result.notImplemented()
        }
    }
}
