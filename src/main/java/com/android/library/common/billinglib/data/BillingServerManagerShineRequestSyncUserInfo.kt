/*
 * Reports user billing info to the server's userReport endpoint and hands the outcome to a
 * callback on the main thread. requestSyncUserInfo builds a POST request whose exception hook
 * writes a readable message into a shared errorMsg reference. It then runs the request
 * synchronously through ShineKit and passes the parsed IapResult or null, the retry count and that
 * message to the callback. The message is only filled while syncRequest runs, which is why the
 * callback is invoked after it returns.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody

/**
 * The request runs on the caller's dispatcher; only the callback is switched to Dispatchers.Main.
 */
internal suspend fun requestSyncUserInfo(
    shine: BillingServerManagerShine,
    body: RequestBody,
    retryCount: Int,
    resultCallback: (IapResult?, Int, String) -> Unit,
    startTime: Long,
) {
    val httpCode = Ref.IntRef().apply { element = 200 }
    // Starts as null and is written only by the request's exception hook, so it stays null when
    // the request succeeds.
    val errorMsg = Ref.ObjectRef<String?>()
    // Any throw escaping request building or execution becomes a null result instead of
    // propagating out of the coroutine.
    val result: IapResult? = kotlin.runCatching {
        val realRequest = buildRealRequest(httpCode, errorMsg, shine, body)
        realRequest.syncRequest()
    }.getOrNull()

    // 切换到主线程处理请求结果
    withContext(Dispatchers.Main) {
        handleResult(
            result, retryCount, resultCallback, httpCode, errorMsg, startTime, shine
        )
    }
}

private fun buildRealRequest(
    httpCode: Ref.IntRef,
    errorMsg: Ref.ObjectRef<String?>,
    shine: BillingServerManagerShine,
    body: RequestBody,
): SimpleShineRequest {
    // Common query parameters from IapInfo are attached to every report.
    val queryParams = IapInfo.getDefaultRequestParams()
    // Reached through the request's exception property when syncRequest catches a failure, and
    // stores the simplified message that the callback receives.
    val errorFilter: (RequestException) -> Unit = { exception ->
        errorMsg.element = shine.simpleString(exception)
    }
    val baseUrl = shine.shineOptions?.baseUrl
    return SimpleShineRequest(
        requestMethod = RequestMethod.POST,
        baseUrl = baseUrl,
        path = "/new/billing/property/userReport",
        headers = null,
        queryParams = queryParams,
        body = null,
        requestBody = body,
        defaultCatchException = true,
        exception = errorFilter,
        returnType = ReturnType.ParseType,
    )
}

private suspend fun SimpleShineRequest.syncRequest(
): IapResult? {
    // Forwards caught exceptions to this request's exception property, which here is the
    // errorFilter built in buildRealRequest.
    val exceptionHandler = RequestExceptionForwarder(this)
    // 构建请求配置参数
    val builder = RequestOptions.Builder().apply {
        requestMethod(this@syncRequest.requestMethod)
        path(this@syncRequest.path)
        contentType(this@syncRequest.contentType)
        // When the request names no parser, DefaultParser is used.
        parserCls(this@syncRequest.parserCls ?: DefaultParser::class)
        cipherCls(this@syncRequest.cipherCls)
        callTimeout(0L)
        connectionTimeout(this@syncRequest.connectionTimeout)
        readTimeout(this@syncRequest.readTimeout)
        writeTimeout(this@syncRequest.writeTimeout)
        downloadListener(this@syncRequest.downloadListener)
        retryCount(this@syncRequest.retryCount)
        // A null or empty baseUrl is not passed on, leaving the builder's own default in place;
        // headers, query params, body and download path are skipped the same way.
        this@syncRequest.baseUrl?.run {
            if (isEmpty()) return@run
            this@apply.baseUrl(this)
        }
        this@syncRequest.headers?.run {
            if (isEmpty()) return@run
            this@apply.headers(this)
        }
        this@syncRequest.queryParams?.run {
            if (isEmpty()) return@run
            this@apply.queryParams(this)
        }
        this@syncRequest.body?.run {
            if (isEmpty()) return@run
            this@apply.requestBody(this)
        }
        this@syncRequest.partBody?.run {
            if (isEmpty()) return@run
            this@apply.requestBody(this)
        }
        // Unlike the other optional values, requestBody has no emptiness check, and it is applied
        // after body and partBody.
        this@syncRequest.requestBody?.run {
            this@apply.requestBody(this)
        }
        this@syncRequest.downloadSavedPath?.run {
            if (isEmpty()) return@run
            this@apply.downloadSavedPath(this)
        }
        returnType(this@syncRequest.returnType)
    }
    // 执行同步请求
    val execute: () -> IapResult? = {
        val request = ShineKit.getInstance()
        val options = builder.build()
        when {
            // With no download path, the response is parsed into IapResult using a TypeToken for
            // its generic type; otherwise the response is downloaded.
            options.downloadSavedPath.isNullOrEmpty() -> {
                val type = object : TypeToken<IapResult>() {}.type
                request.syncRequest<IapResult>(options, type)
            }
            else -> {
                request.syncDownload(options)
                Any() as IapResult
            }
        }
    }
    // 未开启默认异常捕获时直接返回请求结果
    if (!defaultCatchException) return execute()
    // Failures are printed, and anything that is not a RequestException is wrapped as a NATIVE
    // one, so the handler always receives a RequestException; the result is then null.
    return runCatching {
        execute()
    }.onFailure {
        it.printStackTrace()
        if (it is RequestException) {
            exceptionHandler.invoke(it)
        } else {
            exceptionHandler.invoke(
                RequestException(
                    mType = RequestException.Type.NATIVE,
                    message = it.message,
                    ex = it
                )
            )
        }
    }.getOrNull()
}

private fun handleResult(
    result: IapResult?,
    retryCount: Int,
    resultCallback: (IapResult?, Int, String) -> Unit,
    httpCode: Ref.IntRef,
    errorMsg: Ref.ObjectRef<String?>,
    startTime: Long,
    shine: BillingServerManagerShine,
) {
    // A null errorMsg becomes an empty string, so the callback never receives null for the
    // message.
    resultCallback.invoke(result, retryCount, errorMsg.element ?: "")
}
