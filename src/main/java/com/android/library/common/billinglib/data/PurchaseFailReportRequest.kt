/*
 * Uploads a failed order to the purchaseFailReport endpoint and then reports the outcome. It
 * builds a SimpleShineRequest whose exception handler fills msg, and copies that request's
 * settings into ShineKit RequestOptions. It runs the call in the current coroutine, then switches
 * to the main dispatcher so that reportPurchaseFail receives both the Boolean result and any
 * captured message.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.parser.DefaultParser
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody

suspend fun CoroutineScope.purchaseFailReportRequest(
    requestBody: RequestBody,
    shine: BillingServerManagerShine,
    orderRequest: IapUploadFailedOrderRequest,
) {
    // Shared by the exception capture and the final report; it stays unset unless a request
    // exception is raised.
    val msg = Ref.ObjectRef<String>()

    val shineRequest = SimpleShineRequest(
        RequestMethod.POST,
        shine.shineOptions?.baseUrl,
        "/new/billing/property/purchaseFailReport",
        null,
        IapInfo.defaultRequestParams,
        null,
        requestBody = requestBody,
        defaultCatchException = true,
        exception = PurchaseFailMessageCapture(msg, shine),
        returnType = ReturnType.ParseType
    )
    // Routes caught failures to the request's exception handler, PurchaseFailMessageCapture, which
    // is what fills msg.
    val onException = PurchaseFailReportExceptionCallback(shineRequest)

    val builder = RequestOptions.Builder()
        .requestMethod(shineRequest.requestMethod)
        .path(shineRequest.path)
        .contentType(shineRequest.contentType)
        .parserCls(shineRequest.parserCls ?: DefaultParser::class)
        .cipherCls(shineRequest.cipherCls)
        .cacheTime(0L)
        .connectionTimeout(shineRequest.connectionTimeout)
        .readTimeout(shineRequest.readTimeout)
        .writeTimeout(shineRequest.writeTimeout)
        .downloadListener(shineRequest.downloadListener)
        .retryCount(shineRequest.retryCount)

    val baseUrl = shineRequest.baseUrl
    // Optional fields are set only when they are present, so null or empty values leave the
    // builder's defaults in place.
    if (!baseUrl.isNullOrEmpty()) {
        builder.baseUrl(baseUrl)
    }
    val headers = shineRequest.headers
    if (!headers.isNullOrEmpty()) {
        builder.headers(headers)
    }
    val queryParams = shineRequest.queryParams
    if (!queryParams.isNullOrEmpty()) {
        builder.queryParams(queryParams)
    }
    val body = shineRequest.body
    if (!body.isNullOrEmpty()) {
        builder.requestBody(body)
    }
    val partBody = shineRequest.partBody
    if (!partBody.isNullOrEmpty()) {
        builder.requestBody(partBody)
    }
    // This is set after body and partBody, so when several are present, the raw body is the last
    // one passed to requestBody.
    val rawBody = shineRequest.requestBody
    if (rawBody != null) {
        builder.requestBody(rawBody)
    }
    val downloadSavedPath = shineRequest.downloadSavedPath
    if (!downloadSavedPath.isNullOrEmpty()) {
        builder.downloadSavedPath(downloadSavedPath)
    }
    builder.returnType(shineRequest.returnType)

    // Sends the request through ShineKit and asks for the response to be parsed as a Boolean by
    // way of a Gson TypeToken.
    fun syncPost(): Boolean? {
        val instance = ShineKit.instance
        val options = builder.build()
        val savedPath = options.downloadSavedPath
        return if (!savedPath.isNullOrEmpty()) {
            instance.syncDownload(options)
            Any() as Boolean
        } else {
            instance.syncRequest(options, object : TypeToken<Boolean>() {}.type)
        }
    }

    // With defaultCatchException set, any throwable is printed, handed to onException and turned
    // into a null result instead of escaping.
    val result: Boolean? = if (shineRequest.defaultCatchException) {
        runCatching { syncPost() }.onFailure { e ->
            e.printStackTrace()
            // Failures that are not RequestExceptions are wrapped so the callback always gets one
            if (e is RequestException) {
                onException(e)
            } else {
                onException(RequestException(RequestException.Type.NATIVE, message = e.message, cause = e))
            }
        }.getOrNull()
    } else {
        syncPost()
    }

    // The report runs only after the request has finished, so by then msg already holds any
    // captured error text.
    withContext(Dispatchers.Main) {
        reportPurchaseFail(result, orderRequest, msg)
    }
}
