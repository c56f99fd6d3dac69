package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Dialog
import android.view.View

/** Closes the dialog when the view is clicked. */
open class DismissOnClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
