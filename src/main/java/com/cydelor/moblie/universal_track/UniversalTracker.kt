/*
 * Accepts tracking events, buffers them while the tracker is not ready and sends them on once it
 * is. When not ready, trackEvent hands the event to a pool thread that appends it to tempEvents;
 * setReady(true) then schedules flushTempEvents, which replays the buffer through trackEvent with
 * fromTempStore set. A ready event goes to the event service when ChannelManager is ready and a
 * main-process implementation exists, otherwise straight to ChannelManager, and then to the global
 * listeners. universalConfig must be assigned before any path that builds channels runs.
 */
package com.cydelor.moblie.universal_track

import android.text.TextUtils

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.bean.TempStoreEvent
import com.cydelor.moblie.universal_track.service.EventServiceManager

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 通用追踪器，提供追踪功能
 */
class UniversalTracker private constructor() {

    @Volatile
    private var ready = false

    //是否正在刷新
    @Volatile
    private var flushing = false

    //临时存储的流统计队列
    private val tempEvents: MutableList<TempStoreEvent> = ArrayList()

    //全局监听器
    private var globalListeners: MutableList<GlobalTrackListener> = ArrayList()
    /**
     * Read by initChannelMap calls here and in ServiceConnectionHandler; reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var universalConfig: LiveUniversalConfig

    //事件处理线程池
    private var executor: ThreadPoolExecutor? = null

    companion object {
        fun getInstance() = UniversalTrackHolder.getInstance()
    }


    private object UniversalTrackHolder {
        private val instance: UniversalTracker = UniversalTracker()
        fun getInstance() = instance
    }

    init {
        val trackerThreadFactory = TrackThreadFactory()
        // Four core and eight maximum threads over a queue of 50; when all are busy and the queue
        // is full, CallerRunsPolicy runs the task on the calling thread instead of rejecting it.
        executor = ThreadPoolExecutor(4, 8, 7, TimeUnit.SECONDS, LinkedBlockingQueue(50), trackerThreadFactory,
                ThreadPoolExecutor.CallerRunsPolicy())
        //创建链接监听器
        ServiceConnectionHandler(this)
    }

    //多进程不可用时降级为普通模式
    private val defaultMultiProcessDownGradeListener: (Throwable) -> Unit = { t ->
        ChannelManager.getInstance().initChannelMap(universalConfig)
    }


    /**
     * 设置该tracker为准备就绪状态
     */
    fun setReady(ready: Boolean) {
        this.ready = ready
        if (this.ready) {
            scheduleFlush()
        }
    }

    /**
     * 通知所有监听器
     */
    private fun notifyGlobalListeners(eventChannelTag: String, eventData: EventData) {
        // An exception from one listener ends the loop, so the listeners after it miss that event.
        try {
            for (listener in globalListeners) {
                listener.onEvent(eventChannelTag, eventData)
            }
        } catch (e: Exception) {
            //监听器出错时忽略
        }
    }

    /**
     * 如果所有信息都准备好了，并且缓存流  那么刷新一下
     */
    private fun scheduleFlush() {
        // An empty buffer needs no task; the flushing check skips scheduling while a flush is
        // running.
        if (flushing || tempEvents.size == 0) {
            return
        }
        executor?.execute(this::flushTempEvents)
    }

    /**
     * 刷新所有的临时事件。
     */
    private fun flushTempEvents() {
        synchronized(tempEvents)
        {
            flushing = true
            // Holding the tempEvents lock keeps storeTempEvent from appending during iteration. If
            // any replay throws, clear() is skipped and the whole list stays in tempEvents.
            try {
                if (tempEvents.size > 0) {
                    for (storeEvent in tempEvents) {
                        // Replays run with ready already true, so they dispatch instead of being
                        // buffered again.
                        trackEvent(storeEvent.eventChannelTag!!, storeEvent.eventData!!, true)
                    }
                    tempEvents.clear()
                }
            } catch (e: Throwable) {
                //刷新出错时吞掉异常
            } finally {
                flushing = false
            }

        }
    }

    /**
     * 根据给定的事件往外传输事件统计
     * trackEvent
     */

    fun trackEvent(eventChannelTag: String, eventData: EventData, fromTempStore: Boolean) {
        if (TextUtils.isEmpty(eventChannelTag) || TextUtils.isEmpty(eventData.eventKey)) {
            return
        }
        if (!ready) {
            // Buffering runs on pool threads, so stored order can differ from call order when
            // several threads are active.
            // A tracker that became ready while the event waited here flushes it.
            executor?.execute {
                storeTempEvent(eventData, eventChannelTag)
                if (ready) scheduleFlush()
            }
            return
        }
        if (ChannelManager.getInstance().hasChannel(eventChannelTag)) {
            //如果已经有了这个渠道  那么走正常流程
            val eventService = EventServiceManager.instance.mainProcessImpl
            // The event service path is taken only when ChannelManager is ready and the
            // main-process implementation is present; otherwise the local providers get the event.
            if (ChannelManager.getInstance().isReady() && eventService != null) {
                eventService.trackEvent(eventChannelTag, eventData)
            } else {
                ChannelManager.getInstance().dispatchEvent(eventChannelTag, eventData)
            }
            notifyGlobalListeners(eventChannelTag, eventData)
            // A live event schedules a flush so events buffered earlier get sent; replayed events
            // skip it, since they run inside flushTempEvents.
            if (!fromTempStore)
            //如果不是临时存储的事件，刷新临时队列
                scheduleFlush()
        } else {
            //渠道尚未建立，按配置初始化
            ChannelManager.getInstance().initChannelMap(universalConfig)
            // After the channels are built from the config, the event is retried only if its tag
            // now exists, so an unknown tag is dropped instead of recursing.
            if (ChannelManager.getInstance().hasChannel(eventChannelTag)) {
                trackEvent(eventChannelTag, eventData, fromTempStore)
            }
        }
    }

    /**
     * The event service's entry: dispatches an event that crossed to it on the channels.
     */
    fun trackEvent(eventChannelTag: String, eventData: EventData) {
        ChannelManager.getInstance().dispatchEvent(eventChannelTag, eventData)
    }

    /**
     * The event service's entry for a command: hands it to the channel's provider.
     */
    fun trackCommend(commendChannelTag: String, commendData: CommendData) {
        ChannelManager.getInstance().dispatchCommend(commendChannelTag, commendData)
    }

    /**
     * 临时存储事件
     */
    private fun storeTempEvent(eventData: EventData, eventChannelTag: String) {
        synchronized(tempEvents)
        {
            val event = TempStoreEvent(eventChannelTag, eventData)
            tempEvents.add(event)
        }

    }
}
