/*
 * Provides suspend helpers for GET, POST, upload and download calls that share one execution path.
 * Each helper packs its arguments into a SimpleShineRequest and passes it to request. request
 * copies only the non-null, non-empty fields into a RequestOptions.Builder, builds the options,
 * and then calls ShineKit's syncRequest or syncDownload depending on whether a save path is set.
 * The reified T is captured in a Gson TypeToken so the parser receives the full generic type.
 * Depending on defaultCatchException, failures either reach the caller or are reported to the
 * exception callback and turned into null.
 */
package com.cydelor.network.shine

import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.parser.DefaultParser
import okhttp3.MultipartBody
import okhttp3.RequestBody

object SimpleShineKit {

    /**
     * Sends no body, only headers and query parameters. request drops empty maps, so passing an
     * empty map behaves exactly like passing null.
     */
    suspend inline fun <reified T> get(
        path: String,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl:String? = null,
        returnType: ReturnType = ReturnType.ParseType
    ) = request<T>(
        SimpleShineRequest(
            requestMethod = RequestMethod.GET,
            baseUrl = baseUrl,
            path = path,
            headers = headers,
            queryParams = queryParams,
            defaultCatchException = defaultCatchException,
            exception = exception,
            returnType = returnType
        )
    )

    /**
     * body, partBody and requestBody are each handed to the builder's requestBody in that order,
     * with requestBody last. If both body and requestBody are given, both calls are made.
     */
    suspend inline fun <reified T> post(
        path: String,
        headers: Map<String, Any>? = null,
        body: Map<String,Any>? = null,
        requestBody: RequestBody? = null,
        queryParams: Map<String, String>? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl:String? = null,
        returnType: ReturnType = ReturnType.ParseType
    ) = request<T>(
        SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = baseUrl,
            path = path,
            headers = headers,
            body = body,
            queryParams = queryParams,
            requestBody = requestBody,
            defaultCatchException = defaultCatchException,
            exception = exception,
            returnType = returnType
        )
    )

    /**
     * Each string becomes a map key with an empty value. For example, ["a.png", "b.png"] becomes
     * {"a.png": "", "b.png": ""}, which then takes the same map path as post's body. An empty list
     * gives an empty map, and request attaches no body for it.
     */
    suspend inline fun <reified T> upload(
        path: String,
        body: List<String>,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl:String? = null,
        returnType: ReturnType = ReturnType.ParseType
    ) = request<T>(
        SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = baseUrl,
            path = path,
            headers = headers,
            body = body.associateWith { "" },
            queryParams = queryParams,
            defaultCatchException = defaultCatchException,
            exception = exception,
            returnType = returnType
        )
    )

    /**
     * A null or empty partBody list leaves the request without a body. This is the only helper
     * here that forwards retryCount.
     */
    suspend inline fun <reified T> upload(
        path: String,
        partBody: List<MultipartBody.Part>?,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        retryCount: Int = 0,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl:String? = null,
        returnType: ReturnType = ReturnType.ParseType
    ) = request<T>(
        SimpleShineRequest(
            requestMethod = RequestMethod.POST,
            baseUrl = baseUrl,
            path = path,
            headers = headers,
            queryParams = queryParams,
            partBody = partBody,
            retryCount = retryCount,
            defaultCatchException = defaultCatchException,
            exception = exception,
            returnType = returnType
        )
    )

    /**
     * The full url goes in as baseUrl with an empty path, and the non-empty savePath sends request
     * down the syncDownload branch. The returned marker is thrown away, so callers learn the
     * outcome only through the listener or the exception callback.
     */
    suspend fun download(
        url: String,
        savePath: String,
        listener: IDownloadListener? = null,
        defaultCatchException: Boolean = true,
        exception: ((RequestException) -> Unit)? = null,
    ) {
        request<Any>(
            SimpleShineRequest(
                requestMethod = RequestMethod.GET,
                baseUrl = url,
                path = "",
                downloadSavedPath = savePath,
                downloadListener = listener,
                defaultCatchException = defaultCatchException,
                exception = exception
            )
        )
    }

    /**
     * Must be inline with a reified T so that the TypeToken below sees the caller's real type
     * argument. Without that it would see only a type variable.
     */
    suspend inline fun <reified T> request(simpleShineRequest: SimpleShineRequest): T? {
        simpleShineRequest.run {
            val shineRequest =
                RequestOptions.Builder(requestMethod, path, contentType)
                    .parserCls(parserCls ?: DefaultParser::class)
                    .cipherCls(cipherCls)
                    .connectionTimeout(connectionTimeout)
                    .readTimeout(readTimeout)
                    .writeTimeout(writeTimeout)
                    .downloadListener(downloadListener)
                    .retryCount(retryCount)
            // An empty baseUrl is treated like null and never reaches the builder.
            baseUrl?.run {
                if (this.isNotEmpty()) {
                    shineRequest.baseUrl(this)
                }
            }
            headers?.run {
                if (this.isNotEmpty()) {
                    shineRequest.headers(this)
                }
            }
            queryParams?.run {
                if (this.isNotEmpty()) {
                    shineRequest.queryParams(this)
                }
            }
            body?.run {
                if (this.isNotEmpty()) {
                    shineRequest.requestBody(this)
                }
            }
            // Multipart parts are applied after the map body, so with both present the builder
            // receives partBody second.
            partBody?.run {
                if (this.isNotEmpty()) {
                    shineRequest.requestBody(this)
                }
            }
            requestBody?.run { shineRequest.requestBody(this) }
            // This save path is what later selects syncDownload over syncRequest.
            if (!downloadSavedPath.isNullOrEmpty()) {
                shineRequest.downloadSavedPath(downloadSavedPath)
            }
            shineRequest.returnType(returnType)
            // With catching turned off, anything thrown by build, syncRequest or syncDownload
            // propagates to the caller, and the exception callback is never invoked.
            if (!defaultCatchException) {
                val shineKit = ShineKit.instance
                val request = shineRequest.build()
                if (request.downloadSavedPath.isNullOrEmpty()) {
                    // The anonymous TypeToken subclass keeps the full generic type. For T =
                    // List<User> it yields the parameterized List<User> type rather than a raw
                    // List.
                    return shineKit.syncRequest(request, object : TypeToken<T>() {}.type)
                } else {
                    shineKit.syncDownload(request)
                    // A download has no parsed result, only a non-null marker
                    @Suppress("UNCHECKED_CAST")
                    return Any() as T
                }
            }
            // This block repeats the branch above, but runCatching wraps it so that any Throwable
            // becomes a failed Result.
            return runCatching {
                val shineKit = ShineKit.instance
                val request = shineRequest.build()
                if (request.downloadSavedPath.isNullOrEmpty()) {
                    shineKit.syncRequest(request, object : TypeToken<T>() {}.type)
                } else {
                    shineKit.syncDownload(request)
                    @Suppress("UNCHECKED_CAST")
                    Any() as T
                }
            }.onFailure {
                it.printStackTrace()
                (it as? RequestException)?.let { e -> exception?.invoke(e) }
                // Any other throwable is wrapped as a NATIVE RequestException carrying its message
                // and cause. As a result, the callback fires exactly once per failure.
                if (it !is RequestException) {
                    exception?.invoke(
                        RequestException(
                            type = RequestException.Type.NATIVE,
                            exceptionMsg = it.message,
                            exception = it
                        )
                    )
                }
            }.getOrNull()
        }
    }
}
