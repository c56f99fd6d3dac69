/*
 * Answers the Flutter "getDeviceInfo" call with a map holding the device level that
 * DeviceLevelUtil computes from the activity; any other method name is reported as not
 * implemented.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import com.lanrovo.face_ai.util.DeviceLevelUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceInfoHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getDeviceInfo") {
            val level: Int = DeviceLevelUtil.getDeviceLevel(activity)
            val deviceInfoMap = mapOf("level" to level)
            result.success(deviceInfoMap)
        } else {
            result.notImplemented()
        }
    }
}
