package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.service.ServiceCallback

/**
 * 链接信息处理器，信息变动时更新TrackerMap
 */
class ServiceConnectionHandler(private val tracker: UniversalTracker) : ServiceCallback() {
    override fun onServiceConnected() {
        //初始化通道的拦截器
        //构建监听器
        ChannelManager.getInstance().initChannelMap(tracker.universalConfig)
        // Setting ready schedules a flush of events buffered while the tracker was not ready; the channels are
        // built first, since the flush drops an event whose channel does not exist yet.
        tracker.setReady(true)
    }
}
