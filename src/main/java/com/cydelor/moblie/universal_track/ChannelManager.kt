/*
 * Keeps one process-wide map from channel tag to TrackListener, filled by initChannelMap from a
 * LiveUniversalConfig, and routes events and commands to the listener stored under their tag. The
 * ready flag is only stored and returned here; UniversalTracker reads it to choose between the
 * event service and direct dispatch.
 */
package com.cydelor.moblie.universal_track

import android.text.TextUtils

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.callback.TrackListener

//map的包装类，统一map控制
class ChannelManager private constructor() {
    /**
     * Capacity 3 with load factor 1 holds the two channels initChannelMap adds without rehashing.
     */
    private val channelMap = HashMap<String, TrackListener>(3, 1f)


    // Multi-process mode: events go through the event service (EventServiceManager).
    @Volatile
    private var ready = false

    fun isReady() = ready

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    companion object {
        fun getInstance() = Holder.getInstance()
    }

    private object Holder {
        private val instance: ChannelManager = ChannelManager()
        fun getInstance() = instance
    }

    fun hasChannel(channelTag: String): Boolean {
        return channelMap.containsKey(channelTag)
    }

    /**
     * Each call builds new providers and replaces whatever was stored under both tags; a null
     * interceptor in the config leaves its wrapper null, and both providers share the same
     * wrappers and event corrector.
     */
    fun initChannelMap(config: LiveUniversalConfig) {
        //构建监听器
        val eventInterceptor = config.eventInterceptor?.let {
            AllEventInterceptor(it, null)
        }
        val commendInterceptor = config.commendInterceptor?.let {
            AllEventInterceptor(null, it)
        }
        //执行google监听
        val googleProvider = GoogleAddressTrackProvider(commendInterceptor,eventInterceptor,config.eventCorrector)
        channelMap[CHANNEL_GOOGLE] = googleProvider
        //执行地址监听
        val addressProvider = AddressTrackProvider(commendInterceptor,eventInterceptor,config.eventCorrector)
        channelMap[CHANNEL_ADDRESS] = addressProvider
    }

    fun dispatchCommend(commendChannelTag: String, commendData: CommendData) {
        if (TextUtils.isEmpty(commendChannelTag)) {
            return
        }
        // An empty or unknown tag drops the command silently, with no error to the caller.
        val channelProvider = channelMap[commendChannelTag] ?: return
        channelProvider.onCommend(commendData)
    }

    /**
     * 派发事件统计
     */
    fun dispatchEvent(channelTag: String, eventData: EventData) {
        if (TextUtils.isEmpty(channelTag)) {
            return
        }
        val channelProvider = channelMap[channelTag] ?: return
        channelProvider.onEvent(eventData)
    }


}
