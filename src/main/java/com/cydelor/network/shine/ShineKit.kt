/*
 * Exposes a singleton facade that turns keyword-style arguments into a RequestOptions object and
 * runs it through the shared IRequest instance, either as a typed request parsed into T or as a
 * file download. Each call fills a RequestOptions.Builder, adds only the optional parts that are
 * non-null and non-empty, then builds it inside the chosen error path. When defaultCatchException
 * is true, any thrown error is printed, handed to the exception callback as a RequestException,
 * and turned into a null result; otherwise it propagates to the caller. The options and instance
 * fields are shared by every call.
 */
package com.cydelor.network.shine

import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.cipher.ICipher
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.interf.IRequest
import com.cydelor.network.shine.parser.DefaultParser
import com.cydelor.network.shine.parser.IParser
import com.cydelor.network.shine.retrofit.manager.RequestManagerFactory
import kotlin.reflect.KClass
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * A Kotlin object, so every caller shares the same options, instance and init flag.
 */
object ShineKit : BaseRepository() {
    /**
     * Starts false and is set only by init; isInit reads it.
     */
    private var hasInit = false

    /**
     * Built from a default Builder so it always holds a value before init runs; init replaces it
     * as a whole.
     */
    var options: ShineOptions = ShineOptions.Builder().build()

    /**
     * Engine behind every request and upload. It must be public because the public inline
     * functions below reference it. Replacing it redirects all later calls.
     */
    var instance: IRequest = RequestManagerFactory.getRequestManager()

    /**
     * 初始化
     *
     * @param options 详见 [ShineOptions]
     */
    fun init(options: ShineOptions) {
        // Replaces the whole options object; nothing is merged with earlier values.
        this.options = options
        // Never reset to false, so a second init only overwrites options.
        hasInit = true
    }

    fun isInit() = hasInit

    /**
     * Runs request with T = Any, GET and the url as the path. The result is dropped, so failures
     * reach the caller only through exception (caught mode) or as a thrown error. Each timeout
     * defaults to 60000.
     */
    suspend fun download(
        url: String,
        savePath: String?,
        listener: IDownloadListener? = null,
        connectionTimeout: Long = 60 * 1000L,
        readTimeout: Long = 60 * 1000L,
        writeTimeout: Long = 60 * 1000L,
        exception: ((e: RequestException) -> Unit)? = null,
        defaultCatchException: Boolean = true,
        retryCount: Int = 3
    ) {
        // The empty header, query and body maps are skipped by request's isNullOrEmpty checks. If
        // savePath is null or empty, request takes the syncRequest branch instead of syncDownload.
        request<Any>(
            requestMethod = RequestMethod.GET,
            baseUrl = null,
            path = url,
            headers = mapOf(),
            queryParams = mapOf(),
            body = mapOf(),
            partBody = null,
            requestBody = null,
            contentType = "application/json; charset=utf-8",
            parserCls = DefaultParser::class,
            cipherCls = null,
            connectionTimeout = connectionTimeout,
            readTimeout = readTimeout,
            writeTimeout = writeTimeout,
            downloadSavedPath = savePath,
            downloadListener = listener,
            defaultCatchException = defaultCatchException,
            exception = exception,
            retryCount = retryCount,
            returnType = ReturnType.ParseType
        )
    }

    /**
     * Because T is reified, each inlined call can build a Gson TypeToken for the caller's exact
     * type, including generics such as List<Foo>. That type is handed to syncRequest for parsing.
     * The function returns the parsed value, a plain Any after a download, or null after a caught
     * failure.
     */
    suspend inline fun <reified T> request(
        requestMethod: RequestMethod,
        path: String,
        baseUrl: String? = null,
        headers: Map<String, Any?>? = null,
        queryParams: Map<String, String>? = null,
        body: Map<String, Any?>? = null,
        partBody: List<MultipartBody.Part>? = null,
        requestBody: RequestBody? = null,
        contentType: String = "application/json; charset=utf-8",
        parserCls: KClass<out IParser<*>>? = null,
        cipherCls: KClass<out ICipher>? = null,
        callTimeout: Long = 0L,
        connectionTimeout: Long = 60 * 1000L,
        readTimeout: Long = 60 * 1000L,
        writeTimeout: Long = 60 * 1000L,
        downloadSavedPath: String? = null,
        downloadListener: IDownloadListener? = null,
        defaultCatchException: Boolean = true,
        exception: ((e: RequestException) -> Unit)? = null,
        retryCount: Int = 3,
        returnType: ReturnType = ReturnType.ParseType,
        interceptors: List<Interceptor>? = null,
    ): T? {
        // Stays null unless a branch assigns it.
        var response: T? = null

        /** 通用网络请求方法 */
        val requestOptions = RequestOptions.Builder(requestMethod, path, contentType)
            .parserCls(parserCls ?: DefaultParser::class)
            .cipherCls(cipherCls)
            .callTimeout(callTimeout)
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .writeTimeout(writeTimeout)
            .downloadListener(downloadListener)
            .retryCount(retryCount)
            .also {
                // Interceptors are added in list order; a null list adds none.
                interceptors?.forEach { interceptor ->
                    it.addInterceptor(interceptor)
                }
            }

        /** 判断是否需要修改baseUrl */
        if (!baseUrl.isNullOrEmpty()) {
            // An empty string counts as absent, so baseUrl is then left unset on the builder.
            requestOptions.baseUrl(baseUrl)
        }

        /** 判断是否需要添加请求头 */
        if (!headers.isNullOrEmpty()) {
            requestOptions.headers(headers)
        }

        /** 判断是否需要添加到请求url的参数 */
        if (!queryParams.isNullOrEmpty()) {
            requestOptions.queryParams(queryParams)
        }

        /** 判断是否需要请求模式对象 */
        if (!body.isNullOrEmpty()) {
            // The map body, the part list and the raw RequestBody are each passed to the builder
            // if present, in that order.
            requestOptions.requestBody(body)
        }

        /** 是否需要请求模式对象（列表） */
        if (!partBody.isNullOrEmpty()) {
            requestOptions.requestBody(partBody)
        }

        /** 是否需要请求模式对象（变量） */
        if (requestBody != null) {
            requestOptions.requestBody(requestBody)
        }

        /** 是否需要下载并指定路径 */
        if (!downloadSavedPath.isNullOrEmpty()) {
            requestOptions.downloadSavedPath(downloadSavedPath)
        }

        /** 是否需要返回Response */
        requestOptions.returnType(returnType)

        // Caught mode: failures become a callback plus a null result instead of an exception.
        if (defaultCatchException) {
            val returnValue = runCatching {
                // Built inside runCatching, so an exception from build() is caught as well.
                val requestOptions = requestOptions.build()
                // A non-empty download path selects syncDownload; otherwise the call is a typed
                // request.
                if (requestOptions.downloadSavedPath.isNullOrEmpty()) {
                    // The anonymous subclass captures T at the call site. For example,
                    // request<List<String>> yields the type List<String>.
                    val type = object : TypeToken<T>() {}.type
                    instance.syncRequest(requestOptions, type = type)
                } else {
                    instance.syncDownload(
                        options = requestOptions
                    )
                    // A non-null marker, so a finished download gives a non-null result. The
                    // caller receives a plain Any, not the file.
                    Any()
                }
            }.onFailure {
                // Errors that are not RequestException are wrapped with type NATIVE, and the
                // original is kept as cause, so the callback always receives one type.
                it.printStackTrace()
                /** 异常回调捕获，非 RequestException 时包装为 NATIVE 类型 */
                exception?.invoke(
                    (it as? RequestException) ?: RequestException(
                        type = RequestException.Type.NATIVE,
                        exceptionMsg = it.message,
                        exception = it
                    )
                )
            }.getOrNull()
            // If the call failed or the engine returned null, returnValue is null and response
            // stays null.
            returnValue?.let {
                // T is reified, so this cast is checked against T's class at run time.
                response = it as T
            }
        } else {
            // Uncaught mode: anything thrown by build or the engine reaches the caller, and
            // exception is not invoked.
            val requestOptions = requestOptions.build()
            if (requestOptions.downloadSavedPath.isNullOrEmpty()) {
                val type = object : TypeToken<T>() {}.type
                response = instance.syncRequest(
                    options = requestOptions,
                    type = type
                )
            } else {
                instance.syncDownload(
                    options = requestOptions
                )
                // Same marker as in caught mode, cast to T.
                response = Any() as T
            }
        }

        return response
    }

    /**
     * Sends a POST with the same option handling and catch-or-throw split as request. callTimeout
     * is fixed at 0, the download listener is null, and no interceptors are added.
     */
    suspend inline fun <reified T> upload(
        filePath: List<String>,
        path: String,
        baseUrl: String? = null,
        headers: Map<String, Any?>? = null,
        queryParams: Map<String, String>? = null,
        body: Map<String, Any?>? = null,
        contentType: String = "application/json; charset=utf-8",
        parserCls: KClass<out IParser<*>>? = null,
        cipherCls: KClass<out ICipher>? = null,
        connectionTimeout: Long = 60 * 1000L,
        readTimeout: Long = 60 * 1000L,
        writeTimeout: Long = 60 * 1000L,
        defaultCatchException: Boolean = true,
        exception: ((e: RequestException) -> Unit)? = null,
        retryCount: Int = 3,
        returnType: ReturnType = ReturnType.ParseType,
    ): T? {
        // Stays null unless a branch assigns it.
        var response: T? = null

        /** 通用网络请求方法 */
        val requestOptions = RequestOptions.Builder(RequestMethod.POST, path, contentType)
            .parserCls(parserCls ?: DefaultParser::class)
            .cipherCls(cipherCls)
            .callTimeout(0L)
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .writeTimeout(writeTimeout)
            .downloadListener(null)
            .retryCount(retryCount)

        /** 判断是否需要修改baseUrl */
        if (!baseUrl.isNullOrEmpty()) {
            requestOptions.baseUrl(baseUrl)
        }

        /** 判断是否需要添加请求头 */
        if (!headers.isNullOrEmpty()) {
            requestOptions.headers(headers)
        }

        /** 判断是否需要添加到请求url的参数 */
        if (!queryParams.isNullOrEmpty()) {
            requestOptions.queryParams(queryParams)
        }

        /** 判断是否需要请求模式对象 */
        if (!body.isNullOrEmpty()) {
            requestOptions.requestBody(body)
        }

        // TODO 添加相关方法以支持文件流Part

        /** 是否需要返回Response */
        requestOptions.returnType(returnType)

        // Caught mode: failures are printed, reported through exception, and give null.
        if (defaultCatchException) {
            val returnValue = runCatching {
                // Built inside runCatching, so build errors are caught as well.
                val requestOptions = requestOptions.build()
                if (requestOptions.downloadSavedPath.isNullOrEmpty()) {
                    // The TypeToken captures the caller's T for parsing.
                    val type = object : TypeToken<T>() {}.type
                    instance.syncRequest(requestOptions, type = type)
                } else {
                    instance.syncDownload(
                        options = requestOptions
                    )
                    Any()
                }
            }.onFailure {
                it.printStackTrace()
                /** 异常回调捕获，非 RequestException 时包装为 NATIVE 类型 */
                exception?.invoke(
                    (it as? RequestException) ?: RequestException(
                        type = RequestException.Type.NATIVE,
                        exceptionMsg = it.message,
                        exception = it
                    )
                )
            }.getOrNull()
            // A failed call or a null engine result leaves response null.
            returnValue?.let {
                response = it as T
            }
        } else {
            // Uncaught mode: errors propagate to the caller, and the callback is skipped.
            val requestOptions = requestOptions.build()
            if (requestOptions.downloadSavedPath.isNullOrEmpty()) {
                val type = object : TypeToken<T>() {}.type
                response = instance.syncRequest(
                    options = requestOptions,
                    type = type
                )
            } else {
                instance.syncDownload(
                    options = requestOptions
                )
                // The download marker is cast to the reified T.
                response = Any() as T
            }
        }
        return response
    }
}
