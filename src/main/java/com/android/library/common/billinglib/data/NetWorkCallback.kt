/*
 * Turns a Retrofit callback for the NetWorkResult envelope into two hooks, onSuccess and onFail,
 * so subclasses see only the payload or a code and message.
 */
package com.android.library.common.billinglib.data

import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class NetWorkCallback<T : Any> : Callback<NetWorkResult<T>> {

    override fun onFailure(call: Call<NetWorkResult<T>>, t: Throwable) {
        // Transport failures report code -1, and this is the only path that passes on the
        // Throwable.
        onFail(-1, t.message, t)
    }

    override fun onResponse(
        call: Call<NetWorkResult<T>>,
        response: Response<NetWorkResult<T>>
    ) {
        // A non-2xx reply uses the server envelope in the error body: HTTP 500 with
        // {"c":1001,"m":"x"} gives onFail(1001, "x", null).
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body != null) {
                try {
                    val json = body.string()
                    val networkResult =
                        Gson().fromJson(json, NetWorkResult::class.java)
                    // On an empty body Gson returns null, so the HTTP status is reported instead.
                    networkResult?.let { result ->
                        onFail(result.code, result.msg, null)
                    } ?: onFail(response.code(), response.message(), null)
                    return
                } catch (e: Exception) {
                    onFail(-1, e.message, null)
                    return
                }
            } else {
                onFail(response.code(), response.message(), null)
                return
            }
        }
        response.body()?.let { result ->
            if (result.code == 200) {
                onSuccess(result.data)
                return
            } else {
                onFail(result.code, result.msg, null)
                return
            }
        } ?: onFail(response.code(), response.message(), null)
    }

    abstract fun onFail(code: Int, msg: String?, t: Throwable?)

    abstract fun onSuccess(response: T?)
}
