/*
 * Shows the consent layer from CmpManager for the given activity.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import android.content.Context
import io.flutter.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.consentmanager.sdk.CmpManager

class ModFlutterCMPPlugin(private val context: Context, private val activity: Activity) {
    fun cmpRequestShow() {
        // The layer is opened from a coroutine on the main dispatcher, so cmpRequestShow can be
        // called from any thread.
        CoroutineScope(Dispatchers.Main).launch {
            Log.i("CMPPlugin", "Consent is required, handle accordingly")
            CmpManager.getInstance(context).openConsentLayer(activity)
        }
    }
}
