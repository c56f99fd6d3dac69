package com.android.library.common.billinglib

import com.android.billingclient.api.BillingClientStateListener

/** Runs on the main thread when the store connection is set up: reports whether the client is ready. */
class SetupFinishedTask(private val listener: BillingClientStateListener) : Runnable {
    override fun run() {
        val billing = Billing.getInstance()
        billing.onConnectedResponse(billing.isReady)
    }
}
