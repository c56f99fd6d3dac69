package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Dialog

/** The dialog's confirm button: closes the dialog. */
class ConfirmClickListener(dialog: Dialog) : DismissOnClickListener(dialog)
