/*
 * Declares the billing server calls: order completion, grade strategy, failure reports, order
 * restore, user sync and purchase verification. The suspend calls return their result directly,
 * while requestSyncUserInfo reports through resultCallback with a result, a code and a message.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.PurchaseInfo
import java.io.IOException

interface IBillingService {

    fun requestCompleteOrder(
        orderId: String,
        from: String
    )

    suspend fun requestIapGradeStrategy(iapGrade: IapGrade, from: String): IapGradeStrategy

    fun requestPurchaseFailReport(
        purchase: Purchase,
        userId: String
    )

    suspend fun requestRestoreOrder(
        orderId: String,
        purchaseToken: String,
        productId: String,
        userId: String
    ): IapOrderRestoreResponse

    /**
     * check user iap grade
     */
    fun requestSyncUserInfo(
        userId: String,
        resultCallback: (IapResult, code: Int, message: String) -> Unit,
        retryCount: Int = 0,
        startTime: Long = 0
    )

    /**
     * Makes the checked IOException visible to Java callers of this suspend function.
     */
    @Throws(IOException::class)
    suspend fun requestVerifyPurchaseOrder(purchaseInfo: PurchaseInfo): Pair<IapVerifyOrderResponse, String>

}
