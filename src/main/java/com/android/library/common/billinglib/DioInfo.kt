package com.android.library.common.billinglib

import okhttp3.Interceptor

/**
 * Dio请求信息
 *
 * @param language 当前用户所选语言
 * @param host 接口根Url
 */
data class DioInfo(
    val language: String,
    val host: String,
    val interceptors : List<Interceptor>? = null
)
