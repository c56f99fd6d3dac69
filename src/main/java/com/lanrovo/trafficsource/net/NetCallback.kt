/*
 * Adapts a Retrofit callback for responses wrapped in NetWorkResult into two outcomes: onSuccess
 * with the payload, or onFail with a code, message and optional cause. Transport failures map to
 * code -1. HTTP errors use the code from a parsed error body or, failing that, the HTTP status. A
 * successful HTTP reply counts as success only when its wrapper code is 200.
 */
package com.lanrovo.trafficsource.net

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class NetCallback<T> : Callback<NetWorkResult<T>> {
    abstract fun onSuccess(data: T)
    abstract fun onFail(code: Int, msg: String?, t: Throwable?)
    override fun onFailure(call: Call<NetWorkResult<T>>, t: Throwable) {
        onFail(-1, t.message, t)
    }

    override fun onResponse(call: Call<NetWorkResult<T>>, response: Response<NetWorkResult<T>>) {
        if (!response.isSuccessful) {
            val body = response.errorBody()
            if (body == null) {
                //服务器返回200之外的错误
                onFail(response.code(), response.message(), null)
            } else {
                try {
                    // The buffer is sized by available(), so only the bytes the stream reports as
                    // ready are read and parsed.
                    val bytes = ByteArray(body.byteStream().available())
                    body.byteStream().read(bytes)
                    val json = String(bytes)
                    val errorBean: NetWorkResult<*>? = Gson().fromJson(json, NetWorkResult::class.java)
                    if (errorBean != null) {
                        onFail(errorBean.code, errorBean.msg, null)
                    } else {
                        // An empty error body parses to null: the HTTP status is reported.
                        onFail(response.code(), response.message(), null)
                    }
                } catch (e: Exception) {
                    // Any read or parse failure reports -1 with the exception's message, and the
                    // cause argument stays null.
                    onFail(-1, e.message, null)
                }

            }
            return
        }
        val info = response.body()
        if (info == null) {
            //服务器返回成功，但返回数据为空
            onFail(response.code(), response.message(), null)
            return
        }
        if (info.code != 200) {
            //成功返回了message，如果抛错则取最上层的code和msg
            onFail(info.code, info.msg, null)
        } else {
            //200 成功拿到数据
            onSuccess(info.data)
        }
    }

}
