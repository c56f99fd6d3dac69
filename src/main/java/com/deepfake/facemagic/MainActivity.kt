package com.deepfake.facemagic

import com.cydelor.moblie.universal_track.ChannelManager
import com.cydelor.moblie.universal_track.LiveUniversalConfig
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.service.EventServiceManager
import com.lanrovo.face_ai.flutter_plugin_entry.CmpPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.DeviceInfoHandler
import com.lanrovo.face_ai.flutter_plugin_entry.DownloadCacheViewPlugin
import com.lanrovo.face_ai.flutter_plugin_entry.ExternalCopyHandler
import com.lanrovo.face_ai.flutter_plugin_entry.FaceCheckHandler
import com.lanrovo.face_ai.flutter_plugin_entry.SocialShareHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.inapppurchase.BillingManagerConnector
import io.flutter.plugins.inapppurchase.IapEventCallToFlutter
import io.flutter.plugins.inapppurchase.IapResultChangedCallToFlutter
import io.flutter.plugins.inapppurchase.IapStorageCallToFlutter
import io.flutter.plugins.inapppurchase.InAppPurchaseHandler

/** The app's activity: when the engine is configured it sets each handler on its channel (names in README). */
class MainActivity : FlutterFragmentActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, CHANNEL_DEVICE_INFO).setMethodCallHandler(DeviceInfoHandler(this))
        MethodChannel(messenger, CHANNEL_FACE_CHECK).setMethodCallHandler(FaceCheckHandler(this))
        MethodChannel(messenger, CHANNEL_EXTERNAL_COPY).setMethodCallHandler(ExternalCopyHandler(this))
        MethodChannel(messenger, CHANNEL_SOCIAL_SHARE).setMethodCallHandler(SocialShareHandler(this))
        MethodChannel(messenger, CHANNEL_CMP).setMethodCallHandler(CmpPlugin(this))
        flutterEngine.plugins.add(DownloadCacheViewPlugin())
        // The purchase analytics: the tracker becomes ready once the event service, started on ON_START, is bound.
        UniversalTracker.getInstance().universalConfig = LiveUniversalConfig()
        ChannelManager.getInstance().setReady(true)
        EventServiceManager.instance.context = applicationContext
        lifecycle.addObserver(EventServiceManager.instance)
        val billing = MethodChannel(messenger, CHANNEL_BILLING)
        BillingManagerConnector.methodChannel = billing
        BillingManagerConnector.addListener(IapResultChangedCallToFlutter(billing))
        billing.setMethodCallHandler(
            InAppPurchaseHandler(this, IapEventCallToFlutter(billing), IapStorageCallToFlutter(billing, this))
        )
    }

    companion object {
        const val CHANNEL_DEVICE_INFO = "com.deepfake.facemagic/device_info"
        const val CHANNEL_CMP = "com.deepfake.facemagic/cmp"
        const val CHANNEL_FACE_CHECK = "com.deepfake.facemagic/face_check"
        const val CHANNEL_EXTERNAL_COPY = "com.deepfake.facemagic/external_copy"
        const val CHANNEL_SOCIAL_SHARE = "com.deepfake.facemagic/social_share"
        const val CHANNEL_BILLING = "com.deepfake.facemagic/billing"
    }
}
