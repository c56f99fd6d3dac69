/*
 * Wraps a product-list callback as a no-argument action that always delivers null.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.ProductInfo

class QueryProductEmptyCallback(private val callback: (List<ProductInfo>?) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(null)
    }

}
