/*
 * Shows a string resource as a toast, short or long, in the given context.
 */
package com.android.library.common.billinglib.toast

import android.content.Context
import android.widget.Toast

/** Billing's short messages to the user. */
object ToastWrapper {
    fun showToast(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
    }
}
