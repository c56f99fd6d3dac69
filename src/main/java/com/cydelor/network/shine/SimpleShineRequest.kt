/*
 * Collects the settings of one HTTP call as mutable properties and turns them into RequestOptions
 * when request() runs. request() copies the nullable properties into locals, hands only the
 * non-empty ones to RequestOptions.Builder and falls back to DefaultParser when no parser class is
 * given. It then asks ShineKit's IRequest instance to download when a save path is set, or to run
 * a normal request otherwise. With defaultCatchException on, failures come back as null and go to
 * the exception callback; with it off, they propagate.
 */
package com.cydelor.network.shine

import com.cydelor.network.shine.cipher.ICipher
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.interf.IRequest
import com.cydelor.network.shine.parser.DefaultParser
import com.cydelor.network.shine.parser.IParser

import kotlin.reflect.KClass

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Each timeout defaults to 60 * 1_000L, which is 60000.
 */
class SimpleShineRequest(
    var requestMethod: RequestMethod,
    var baseUrl: String? = null,
    var path: String,
    var headers: Map<String, Any?>? = null,
    var queryParams: Map<String, String>? = null,
    var body: Map<String, Any>? = null,
    var partBody: List<MultipartBody.Part>? = null,
    var requestBody: RequestBody? = null,
    var contentType: String = "application/json; charset=utf-8",
    var parserCls: KClass<out IParser<*>>? = null,
    var cipherCls: KClass<out ICipher>? = null,
    var connectionTimeout: Long = 60 * 1_000L,
    var readTimeout: Long = 60 * 1_000L,
    var writeTimeout: Long = 60 * 1_000L,
    var downloadSavedPath: String? = null,
    var downloadListener: IDownloadListener? = null,
    var defaultCatchException: Boolean = true,
    var exception: ((RequestException) -> Unit)? = null,
    var retryCount: Int = 0,
    var returnType: ReturnType = ReturnType.ParseType
) {

    companion object {
        const val TAG = "SimpleShineRequest"
    }

    /**
     * Inline and reified, so the caller's T reaches syncRequest or syncDownload for parsing the
     * result.
     */
    suspend inline fun <reified T> request(): T? {
        // Local copies let the null and empty checks below smart-cast these var properties, and
        // they read each property only once.
        val baseUrl = baseUrl
        val headers = headers
        val queryParams = queryParams
        val body = body
        val partBody = partBody
        val requestBody = requestBody
        val downloadSavedPath = downloadSavedPath
        // Wraps the nullable callback in a non-null function so it can be passed to let; with no
        // callback set, failures are simply dropped.
        val onException: (RequestException) -> Unit = { exception?.invoke(it) }
        val builder = RequestOptions.Builder(requestMethod, path, contentType)
            .parserCls(parserCls ?: DefaultParser::class)
            .cipherCls(cipherCls)
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .writeTimeout(writeTimeout)
            .downloadListener(downloadListener)
            .retryCount(retryCount)
        if (!baseUrl.isNullOrEmpty()) {
            builder.baseUrl(baseUrl)
        }
        if (!headers.isNullOrEmpty()) {
            builder.headers(headers)
        }
        if (!queryParams.isNullOrEmpty()) {
            builder.queryParams(queryParams)
        }
        // A map body, multipart parts and a raw RequestBody may all be passed; the raw RequestBody
        // is always passed last.
        if (!body.isNullOrEmpty()) {
            builder.requestBody(body)
        }
        if (!partBody.isNullOrEmpty()) {
            builder.requestBody(partBody)
        }
        if (requestBody != null) {
            builder.requestBody(requestBody)
        }
        if (!downloadSavedPath.isNullOrEmpty()) {
            builder.downloadSavedPath(downloadSavedPath)
        }
        builder.returnType(returnType)
        if (defaultCatchException) {
            // Failures are reported to the exception callback and yield null
            return runCatching {
                val instance: IRequest = ShineKit.instance
                val options = builder.build()
                // The branch reads the path from the built options rather than from the local
                // copy.
                if (!options.downloadSavedPath.isNullOrEmpty()) {
                    instance.syncDownload<T>(options)
                } else {
                    instance.syncRequest<T>(options)
                }
            }.onFailure {
                // A non-RequestException, such as an I/O error, is wrapped as type NATIVE with the
                // original kept as its cause.
                it.printStackTrace()
                (it as? RequestException)?.let(onException)
                    ?: onException(
                        RequestException(
                            type = RequestException.Type.NATIVE,
                            exceptionMsg = it.message,
                            exception = it
                        )
                    )
            }.getOrNull()
        }
        // Without catching, exceptions reach the caller directly and the exception callback is
        // never invoked.
        val instance: IRequest = ShineKit.instance
        val options = builder.build()
        return if (!options.downloadSavedPath.isNullOrEmpty()) {
            instance.syncDownload<T>(options)
        } else {
            instance.syncRequest<T>(options)
        }
    }
}
