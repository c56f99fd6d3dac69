package com.lanrovo.face_ai.view

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the "download-cache-view-type" platform views. Dart's creation arguments are a map whose "path" is the
 * downloaded file in the cache that the view shows.
 */
class DownloadCacheViewFactory(createArgsCodec: MessageCodec<Any?>, messenger: BinaryMessenger) :
    PlatformViewFactory(createArgsCodec) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        DownloadCacheView(context, (args as? Map<*, *>)?.get("path") as? String)
}
