package com.cydelor.common.network

import retrofit2.Retrofit

/** The company's Retrofit helper: a Retrofit for a base URL. */
object RetrofitFactory {
    @JvmStatic
    fun getRetrofit(baseUrl: String): Retrofit = Retrofit.Builder().baseUrl(baseUrl).build()
}
