/*
 * Registers a platform view factory under the string "download-cache-view-type", so Flutter
 * widgets that ask for that view type get views built by DownloadCacheViewFactory, which shares
 * the engine's binary messenger.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import com.lanrovo.face_ai.view.DownloadCacheViewFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.StandardMessageCodec

class DownloadCacheViewPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(
            "download-cache-view-type",
            DownloadCacheViewFactory(
                StandardMessageCodec.INSTANCE,
                binding.binaryMessenger
            )
        )
    }

    /**
     * Nothing is unregistered on detach, so the factory stays in the registry of the engine it was
     * added to.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
