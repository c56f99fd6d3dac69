/*
 * Declares the Retrofit endpoints of the billing backend: each takes a shared query map, the POST
 * calls carry an optional request body, and every reply is wrapped in NetWorkResult. Methods
 * return Call, so the caller decides whether to execute or enqueue. Verify and restore replies use
 * their own types, which the toIapSyncUserInfoResponse extensions turn into the IapResult that
 * syncUserInfo returns directly.
 */
package com.android.library.common.billinglib.data

import com.lanrovo.trafficsource.net.NetWorkResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface BillingService {
    @POST("/new/billing/property/complete")
    fun orderComplete(
        @QueryMap map: Map<String, String>,
        @Body requestBody: RequestBody?
    ): Call<NetWorkResult<IapOrderCompleteResponse>>

    @POST("/new/billing/property/purchaseFailReport")
    fun requestPurchaseFailReport(
        @QueryMap map: Map<String, String>,
        @Body requestBody: RequestBody?
    ): Call<NetWorkResult<Boolean>>

    /**
     * Retrofit leaves out a null query value, so a null uid sends only flag.
     */
    @GET("/new/billing/property/getUpgradeInfo")
    fun receiveIapGradeStrategy(
        @QueryMap map: Map<String, String>,
        @Query("flag") flag: Int,
        @Query("uid") uid: String?
    ): Call<NetWorkResult<IapGradeStrategy>>

    @POST("/new/billing/property/issuePrivilegeV2")
    fun verifyPurchaseOrder(
        @QueryMap map: Map<String, String>,
        @Body requestBody: RequestBody?
    ): Call<NetWorkResult<IapVerifyOrderResponse>>

    @POST("/new/billing/property/userReport")
    fun syncUserInfo(
        @QueryMap map: Map<String, String>,
        @Body requestBody: RequestBody?
    ): Call<NetWorkResult<IapResult>>

    @POST("/new/billing/property/restore")
    fun restoreOrder(
        @QueryMap map: Map<String, String>,
        @Body requestBody: RequestBody?
    ): Call<NetWorkResult<IapOrderRestoreResponse>>
}
