package com.android.library.common.billinglib.loading

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A spinner shown while a purchase or an order check runs; only the code dismisses it. */
class IapLoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
