package com.cydelor.moblie.universal_track.bean

/**
 * 暂存Event队列的对象
 */
data class TempStoreEvent(var eventChannelTag: String? = null, var eventData: EventData? = null) {

}
