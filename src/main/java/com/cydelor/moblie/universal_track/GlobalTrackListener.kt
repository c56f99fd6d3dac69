/*
 * Receives, with its tag, each event UniversalTracker dispatches on an existing channel.
 */
package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.EventData

/**
 * 全局监听器
 */
interface GlobalTrackListener {
    fun onEvent(eventChannelTag: String, eventData: EventData)
}
