/*
 * Response wrapper whose JSON fields c, d and m map to code, data and msg.
 */
package com.lanrovo.trafficsource.net

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NetWorkResult<T>(@SerializedName("c") val code: Int,
                            @SerializedName("d") val data: T,
                            @SerializedName("m") val msg: String) : Serializable
