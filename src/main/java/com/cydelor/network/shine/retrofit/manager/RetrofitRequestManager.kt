/*
 * Sends HTTP requests and file downloads through Retrofit and OkHttp, and turns every failure into
 * a RequestException. Both public methods read a RequestOptions, join baseUrl and path into the
 * full URL, and merge global headers from ShineKit with per-request headers. They get a Retrofit
 * instance from RetrofitManager, then either call IApiService or build a raw OkHttp request.
 * Retries work by lowering options.retryCount on the shared options object and calling the same
 * method again, so the caller's options object is changed by every retry.
 */
package com.cydelor.network.shine.retrofit.manager

import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.retrofit.api.IApiService
import com.cydelor.network.shine.utils.ShineLog
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.LinkedHashMap
import kotlin.LazyThreadSafetyMode
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

class RetrofitRequestManager private constructor() : AbstractRequestManager() {

    companion object {
        /**
         * Built once, on first access; the SYNCHRONIZED lazy mode lets only one thread run the
         * constructor even when several reach INSTANCE at once.
         */
        val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RetrofitRequestManager() }
    }

    /**
     * Turns a parameter map into a JSON body using the inherited gson, e.g. mapOf("a" to 1)
     * becomes {"a":1} with the given content type.
     */
    private fun convertParamsToRequestBody(params: Map<String, Any>, contentType: String): RequestBody {
        val jsonStr = gson.toJson(params)
        // A contentType string that cannot be parsed gives a null media type, so the body is sent
        // without a Content-Type.
        return jsonStr.toRequestBody(contentType.toMediaTypeOrNull())
    }

    /**
     * Downloads the base URL + options.path to options.downloadSavedPath, retrying on any
     * failure while retryCount is above zero.
     */
    override fun syncDownload(options: RequestOptions) {
        val parserCls = options.parserCls
        val cipherCls = options.cipherCls
        ShineLog.d(
            msg = "RetrofitRequestManager#syncRequest()\noptions = $options\n" +
                    "parserCls = $parserCls\ncipherCls = $cipherCls"
        )
        // Only the global baseUrl is checked here, before the try block, so this check is never
        // retried.
        val baseUrl = ShineKit.options.baseUrl
        if (baseUrl.isNullOrEmpty()) {
            throw RequestException(
                type = RequestException.Type.NATIVE,
                exceptionMsg = "RetrofitRequestManager#syncRequest failure, reason: 下载url为空"
            )
        }
        // 拼接出完整下载链接: a per-request baseUrl takes precedence over the global one.
        val realUrl = "${options.baseUrl ?: baseUrl}${options.path}"
        var statusCode: Int? = null
        var responseStr: String? = null

        // Declared outside the try so both catch blocks can attach the headers that were actually
        // sent.
        var headersMap: Map<String, String>? = null
        try {
            val retrofit = RetrofitManager.INSTANCE.getRetrofit(baseUrl, options)
            val apiService = retrofit.create(IApiService::class.java)

            val rawHeaders = mutableMapOf<String, Any>()
            // Global headers go in first and per-request headers second, so a per-request value
            // wins on a shared key: global token=a and request token=b sends token=b.
            ShineKit.options.headerBuilder?.invoke()?.let { rawHeaders.putAll(it) }
            options.headers?.let { rawHeaders.putAll(it) }
            headersMap = rawHeaders.mapValues { (_, value) -> value.toString() }
            // Thrown inside the try, so the catch blocks below see it like any other failure.
            if (!options.isDownloadType()) {
                throw RequestException(
                    type = RequestException.Type.NATIVE,
                    exceptionMsg = "RetrofitRequestManager#syncDownload failure, reason: 不是下载类型"
                )
            }
            // Records the full URL in RetrofitManager as a download before the call executes.
            RetrofitManager.INSTANCE.saveDownloadType(realUrl)
            val body = apiService.syncDownload(realUrl, headersMap)
                .execute().body()!!
            // The response body is written to disk with the read timeout, and SyncDownloadCallback
            // receives the outcome.
            writeFile2Disk(
                body,
                options.downloadSavedPath!!,
                options.readTimeout,
                SyncDownloadCallback(options)
            )
            return
        } catch (httpException: HttpException) {
            // With retryCount 2, a failing download runs three times in all: the first try plus
            // two retries, each lowering the count by one.
            if (options.retryCount > 0) {
                ShineLog.i(msg = "RetrofitRequestManager#syncDownload() options.retryCount = ${options.retryCount}")
                options.retryCount--
                syncDownload(options)
                return
            }
            // 如果重试次数耗尽，抛出 RequestException
            httpException.printStackTrace()
            // The error body, status code and message come from the HTTP response carried by the
            // exception, so the RequestException reports what the server sent.
            val errorBody = httpException.response()?.errorBody()?.string()
            statusCode = httpException.response()?.code()
            responseStr = httpException.response()?.message()
            throw RequestException(
                url = realUrl,
                type = RequestException.Type.NETWORK,
                headers = headersMap,
                statusCode = statusCode,
                exceptionMsg = responseStr ?: httpException.message(),
                errorBody = errorBody,
                exception = httpException
            )
        } catch (exception: Exception) {
            // Other failures, such as I/O errors or a null body, are retried the same way and end
            // as a NATIVE-type RequestException.
            if (options.retryCount > 0) {
                ShineLog.i(msg = "RetrofitRequestManager#syncDownload() options.retryCount = ${options.retryCount}")
                options.retryCount--
                syncDownload(options)
                return
            }
            // 如果重试次数耗尽，抛出 RequestException
            exception.printStackTrace()
            throw RequestException(
                url = realUrl,
                type = RequestException.Type.NATIVE,
                headers = headersMap,
                exceptionMsg = exception.message.orEmpty(),
                exception = exception
            )
        }
    }

    @Throws(IOException::class)
    override fun <T> syncRequest(options: RequestOptions, type: Type): T {
        val parserCls = options.parserCls
        val cipherCls = options.cipherCls
        ShineLog.d(
            msg = "RetrofitRequestManager#syncRequest()\noptions = $options\n" +
                    "parserCls = $parserCls\ncipherCls = $cipherCls"
        )
        val path = options.path
        // Path and baseUrl checks sit outside the try block, so a missing value fails at once and
        // uses up no retries.
        if (path.isNullOrEmpty()) {
            throw RequestException(
                type = RequestException.Type.NATIVE,
                exceptionMsg = "RetrofitRequestManager#syncRequest failure, reason: path is null or empty"
            )
        }

        // A per-request baseUrl takes precedence over the global one from ShineKit.
        val baseUrlValue = options.baseUrl ?: ShineKit.options.baseUrl
        if (baseUrlValue.isNullOrEmpty()) {
            throw RequestException(
                type = RequestException.Type.NATIVE,
                exceptionMsg = "RetrofitRequestManager#syncRequest failure, reason: baseUrl is null or empty"
            )
        }
        // 拼接出完整请求链接
        val realUrl = "$baseUrlValue$path"
        // Kept outside the try so the generic catch can still report the status, message and error
        // body of a response that arrived but could not be parsed.
        var statusCode: Int? = null
        var responseStr: String? = null
        var errorBody: String? = null
        var headersMap: Map<String, String>? = null
        try {
            val queryParams = options.queryParams
            val body = options.body
            val partBody = options.partBody
            val requestBody = options.requestBody
            val retrofit = RetrofitManager.INSTANCE.getRetrofit(baseUrlValue, options)

            // The RawResponseType branch builds the OkHttp request by hand and skips IApiService,
            // so only options.headers are sent here, not the global headerBuilder headers.
            if (options.returnType == ReturnType.RawResponseType) {
                val requestHeaders = LinkedHashMap<String, String>()
                val requestBuilder = Request.Builder()
                val paramsBuilder = realUrl.toHttpUrl().newBuilder()

                if (queryParams != null) {
                    queryParams.forEach {
                        // Each query value is sent as its text, e.g. 1 as "1" and true as "true".
                        paramsBuilder.addQueryParameter(it.key, it.value.toString())
                    }
                }
                requestBuilder.url(paramsBuilder.build())
                // The enum name (GET, POST, PUT, DELETE) becomes the HTTP method, and
                // options.requestBody is the only body this branch sends.
                requestBuilder.method(options.requestMethod.name, requestBody)
                options.headers?.forEach {
                    requestBuilder.addHeader(it.key, it.value.toString())
                    requestHeaders[it.key] = it.value.toString()
                }

                // Uses the Retrofit instance's call factory, so this request goes through the same
                // OkHttp client setup that RetrofitManager built.
                val httpClient = retrofit.callFactory()
                val response = httpClient.newCall(requestBuilder.build()).execute()
                statusCode = response.code
                headersMap = requestHeaders
                // An empty header map is reported as null in any RequestException raised later.
                if (headersMap.isEmpty()) {
                    headersMap = null
                }
                // 失败且还可重试时抛出 HttpException 以触发重试
                if (!response.isSuccessful && options.retryCount > 0) {
                    val body = response.body
                    throw HttpException(Response.error<Any>(statusCode, body!!))
                }
                return response as T
            } else {
                val apiService = retrofit.create(IApiService::class.java)

                val rawHeaders = mutableMapOf<String, Any>()
                ShineKit.options.headerBuilder?.invoke()?.let { rawHeaders.putAll(it) }
                options.headers?.let { rawHeaders.putAll(it) }
                headersMap = rawHeaders.mapValues { (_, value) -> value.toString() }
                // A per-request cipher class takes precedence over the global one, and it is
                // recorded against the full URL before the call executes.
                val requestCipherCls = cipherCls ?: ShineKit.options.cipherCls
                requestCipherCls?.let {
                    RetrofitManager.INSTANCE.saveCipher(realUrl, it)
                }
                val contentType = options.contentType
                // Chooses the IApiService call by HTTP method, and within each method by which of
                // queryParams, partBody, requestBody or body is set.
                val call: Call<String> = when (options.requestMethod) {
                    RequestMethod.GET ->
                        if (queryParams.isNullOrEmpty().not()) {
                            // queryParams are sent only when non-empty; otherwise the overload
                            // without query parameters is called.
                            apiService.syncGet(path, queryParams!!, headersMap)
                        } else {
                            apiService.syncGet(path, headersMap)
                        }
                    RequestMethod.POST -> {
                        // POST precedence: a non-empty partBody comes first, then requestBody,
                        // then the body map, and otherwise a query-only POST.
                        if (partBody != null && partBody.isNotEmpty()) {
                            apiService.syncPost(path, partBody, queryParams.orEmpty(), headersMap)
                        } else if (requestBody != null) {
                            apiService.syncPost(
                                path,
                                requestBody,
                                queryParams.orEmpty(),
                                headersMap
                            )
                        } else if (body != null) {
                            // If any key of the body map is an existing file path, every key is
                            // treated as a file path and the map's values are ignored.
                            val file = body.keys.firstOrNull { File(it).isFile }
                            if (file != null) {
                                val fileParts = body.keys.map {
                                    val f = File(it)
                                    val requestFile = f.asRequestBody(it.toMediaTypeOrNull())
                                    // Each file becomes a multipart part named "files" that
                                    // carries the file's own name.
                                    MultipartBody.Part.createFormData("files", f.name, requestFile)
                                }
                                apiService.syncPost(path, fileParts, queryParams.orEmpty(), headersMap)
                            } else {
                                // With no file keys, the body map is sent as a JSON body with
                                // options.contentType.
                                val requestBody = convertParamsToRequestBody(body, contentType)
                                apiService.syncPost(
                                    path,
                                    requestBody,
                                    queryParams.orEmpty(), headersMap
                                )
                            }
                        } else {
                            apiService.syncPost(path, queryParams.orEmpty(), headersMap)
                        }
                    }

                    RequestMethod.PUT ->
                        if (queryParams.isNullOrEmpty().not()) {
                            // For PUT, queryParams are not sent as URL parameters; they are
                            // serialized into the JSON request body instead.
                            val body = convertParamsToRequestBody(queryParams!!, contentType)
                            apiService.syncPut(path, body, headersMap)
                        } else {
                            apiService.syncPut(path, headersMap)
                        }

                    RequestMethod.DELETE ->
                        if (queryParams.isNullOrEmpty().not()) {
                            // DELETE sends its parameters as URL query parameters, like GET.
                            apiService.syncDelete(path, queryParams!!, headersMap)
                        } else {
                            apiService.syncDelete(path, headersMap)
                        }
                }
                val response = call.execute()
                statusCode = response.code()
                responseStr = response.message()
                // Read before parsing, so a non-2xx response, whose body() is null, still leaves
                // its error text available to the catch blocks.
                errorBody = response.errorBody()?.string()
                val responseRawBody = response.body()
                // RawStringType returns the body string unchanged; any other return type goes
                // through the inherited parse with the URL, target type and parser class.
                return when (options.returnType) {
                    ReturnType.RawStringType -> (responseRawBody as T)

                    else -> parse(realUrl, responseRawBody!!, type, parserCls) as T
                }
            }
        } catch (httpException: HttpException) {
            // Both catch blocks return the result of the recursive call, so a later successful
            // attempt gives the caller its value.
            if (options.retryCount > 0) {
                ShineLog.i(msg = "RetrofitRequestManager#syncRequest() options.retryCount = ${options.retryCount}")
                options.retryCount--
                // The failed response's body is closed before the retry, so its connection is freed.
                httpException.response()?.errorBody()?.close()
                return syncRequest(options, type)
            }
            httpException.printStackTrace()
            // This local errorBody hides the outer one; the value is re-read from the response
            // carried by the exception.
            val errorBody = httpException.response()?.errorBody()?.string()
            statusCode = httpException.response()?.code()
            responseStr = httpException.response()?.message()
            throw RequestException(
                url = realUrl,
                type = RequestException.Type.NETWORK,
                headers = headersMap,
                statusCode = statusCode,
                exceptionMsg = responseStr ?: httpException.message(),
                errorBody = errorBody,
                exception = httpException
            )
        } catch (exception: Exception) {
            // Reached by null-body failures, parse errors and I/O errors, and reports whatever
            // status and message were captured before the failure.
            if (options.retryCount > 0) {
                ShineLog.i(msg = "RetrofitRequestManager#syncRequest() options.retryCount = ${options.retryCount}")
                options.retryCount--
                return syncRequest(options, type)
            }
            // 如果重试次数耗尽，抛出 RequestException
            exception.printStackTrace()
            throw RequestException(
                url = realUrl,
                type = RequestException.Type.NATIVE,
                headers = headersMap,
                statusCode = statusCode,
                exceptionMsg = responseStr ?: exception.message,
                errorBody = errorBody,
                exception = exception
            )
        }
    }
}
