package com.android.library.common.billinglib.data

/**
 * Missing fields become 0L or an empty string. hasVipRecord is always true for both restore and
 * verify responses.
 */
fun IapOrderRestoreResponse.toIapSyncUserInfoResponse(): IapResult {
    return IapResult(
        vip = this.vip,
        expireTime = this.expireTime ?: 0L,
        hasVipRecord = true,
        productId = this.productId ?: "",
        purchaseTime = this.purchaseTime ?: 0L
    )
}

fun IapVerifyOrderResponse.toIapSyncUserInfoResponse(): IapResult {
    return IapResult(
        vip = this.vip,
        expireTime = this.expireTime ?: 0L,
        hasVipRecord = true,
        productId = this.productId ?: "",
        purchaseTime = this.purchaseTime ?: 0L
    )
}
