/*
 * Envelope for server replies, read from the short JSON keys c, d and m.
 */
package com.android.library.common.billinglib.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NetWorkResult<T>(
    @SerializedName("c")
    val code: Int,
    @SerializedName("d")
    val data: T,
    @SerializedName("m")
    val msg: String
) : Serializable
