package com.android.billingclient.api

/** For tests only: lets the Play Billing stand-in take payment while [block] runs, then empties its purchases. */
fun <T> whileStoreIsPaid(block: () -> T): T {
    BillingClient.paid = true
    try {
        return block()
    } finally {
        BillingClient.paid = false
        synchronized(BillingClient.owned) { BillingClient.owned.clear() }
    }
}
