/*
 * Handles a failed retried verification: runs the failure callback, then hides loading.
 */
package com.android.library.common.billinglib.data

/**
 * 重试验证失败
 */
internal inline fun reportRetriedPurchaseFailed(
    verifyFailed: () -> Unit,
    dismissLoading: () -> Unit){
    verifyFailed()
    dismissLoading()
}
