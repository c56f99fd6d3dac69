/*
 * Response wrapper that counts as successful only when its code is exactly 200, so a null code
 * fails.
 */
package com.cydelor.network.shine.model

// Short property names match the JSON keys of the response: c = code, m = message, d = data.
data class DefaultResponseModel<T>(var c: Int?, var m: String?, val d: T) : IResponseModel {

    override fun isSuccessful(): Boolean {
        return c == 200
    }
}
