/*
 * Handles the user report result. It clears the in-progress flag, then on a null result retries
 * with the count raised by one, and otherwise marks reporting done.
 */
package com.android.library.common.billinglib.data

/**
 * 结果回调
 */
class UserReportCallback(
    private val userId: String,
    private val retryCnt: Int
) : (IapResult?) -> Unit {

    override fun invoke(iapResult: IapResult?) {
        BillingManager.userReportDoing = false
        if (iapResult == null) {
            BillingManager.userReport(userId, retryCnt + 1)
        } else {
            BillingManager.userReportDone = true
        }
    }
}
