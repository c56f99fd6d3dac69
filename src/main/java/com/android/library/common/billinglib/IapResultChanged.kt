package com.android.library.common.billinglib

import com.android.library.common.billinglib.data.IapResult

/** Hears each change of the user's VIP state, with the purchase that changed it when there is one. */
interface IapResultChanged {
    fun onIapResultChanged(iapResult: IapResult, purchaseInfo: PurchaseInfo?)
}
