package com.android.library.common.billinglib

import com.android.billingclient.api.BillingClientStateListener

/** Runs on the main thread when the store connection is lost for good: reports it as not connected. */
class ServiceDisconnectedTask(private val listener: BillingClientStateListener) : Runnable {
    override fun run() {
        Billing.getInstance().onConnectedResponse(false)
    }
}
