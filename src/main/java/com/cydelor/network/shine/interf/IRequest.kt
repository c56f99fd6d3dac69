/*
 * Suspending wrappers call the blocking syncRequest and syncDownload that implementations supply.
 * With no exception callback, errors reach the caller; with one, they are printed, passed to the
 * callback and swallowed.
 */
package com.cydelor.network.shine.interf

import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import java.io.IOException
import java.lang.reflect.Type

interface IRequest {
    @Throws(RequestException::class, IOException::class)
    suspend fun <T> request(options: RequestOptions, type: Type, exception: ((RequestException) -> Unit)? = null): T? =
        if (exception == null) syncRequest(options, type) else {
            try {
                syncRequest(options, type)
            } catch (e: Throwable) {
                e.printStackTrace()
                // When a callback is given, the failure goes to it and request returns null
                // instead of throwing; any other failure, such as an IOException, goes to it as a
                // NATIVE RequestException.
                exception.invoke(
                    (e as? RequestException) ?: RequestException(
                        type = RequestException.Type.NATIVE,
                        exceptionMsg = e.message.orEmpty(),
                        exception = e
                    )
                )
                null
            }
        }

    @Throws(RequestException::class)
    suspend fun download(options: RequestOptions, exception: ((RequestException) -> Unit)? = null) {
        if (exception == null) syncDownload(options) else {
            try {
                syncDownload(options)
            } catch (e: Throwable) {
                e.printStackTrace()
                // When a callback is given, download returns normally after passing the failure to
                // it.
                exception.invoke(e as RequestException)
            }
        }
    }

    @Throws(RequestException::class, IOException::class)
    fun <T> syncRequest(options: RequestOptions, type: Type): T?

    @Throws(RequestException::class)
    fun syncDownload(options: RequestOptions)
}
