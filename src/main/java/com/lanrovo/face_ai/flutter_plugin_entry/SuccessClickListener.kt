/*
 * Completes a Flutter result with true when the view it is attached to is clicked.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.view.View
import io.flutter.plugin.common.MethodChannel

class SuccessClickListener(private val result: MethodChannel.Result) : View.OnClickListener {
    override fun onClick(v: View?) {
        result.success(true)
    }
}
