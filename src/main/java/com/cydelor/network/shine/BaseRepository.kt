/*
 * Picks between download and API calls: a non-empty downloadSavedPath selects syncDownload, whose
 * result is cast to T; a null or empty path uses sync instead.
 */
package com.cydelor.network.shine

import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.interf.IRequest

/**
 * <pre>
 *     desc   : 请求 repository
 * </pre>
 */
open class BaseRepository {
    suspend inline fun <reified T : Any> request(iRequest: IRequest, options: RequestOptions): T? {
        /* 下载存储路径，若存在，为下载请求 */
        val savePath = options.downloadSavedPath
        return if (savePath?.isNotEmpty() == true) {
            //download
            iRequest.syncDownload(options) as T
        } else {
            //api
            iRequest.sync(options)
        }
    }
}
