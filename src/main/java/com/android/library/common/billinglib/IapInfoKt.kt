@file:JvmName("IapInfoKt")

package com.android.library.common.billinglib

import com.android.library.common.billinglib.gson.GsonUtil

const val IAP_PRICE_ERROR = "IAP_price_error"
const val IAP_NO_INTERNET = "IAP_no_Internet"

/**
 * desc PurchaseInfo内扩展方法
 */
fun PurchaseInfo.toJsonString(): String = GsonUtil.toJsonString(this)

/**
 * desc String内扩展方法
 */
fun String.toPurchaseInfo(): PurchaseInfo? = GsonUtil.parseObject(this, PurchaseInfo::class.java)

/**
 * Delegates entirely to BillingUtil.encryptMD5ToString, so its output format depends on that
 * helper.
 */
fun String.md5Convert(): String = BillingUtil.encryptMD5ToString(this)
