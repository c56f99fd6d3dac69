/*
 * Function object that dismisses a possibly null dialog, doing nothing unless it is currently
 * showing.
 */
package com.android.library.common.billinglib.data

import android.app.Dialog

class DismissLoadingDialog(
    private val loadingDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }
}
