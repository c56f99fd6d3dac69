/*
 * Reacts to broadcasts that EventService sends about its own lifecycle. It records the service's
 * pid on start, rebinds after an unbind, and starts the service again after it is destroyed. The
 * companion holds the bound flag and the pid, which EventServiceManager reads, sets and clears.
 */
package com.cydelor.moblie.universal_track.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cydelor.moblie.universal_track.ChannelManager

/**
 * 事件进程的events 变化感知
 */
open class EventProcessEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // While ChannelManager is not ready, every broadcast is ignored, so nothing is rebound or
        // restarted after setReady(false).
        if (!ChannelManager.getInstance().isReady()) {
            return
        }
        when (intent.action) {
            EVENT_PROCESS_START -> {
                // A missing pid extra leaves 0, which checkProcessAlive treats as a dead process.
                processPid = intent.getIntExtra("pid", 0)
                "receive event Process message   ---> process started  with pid :$processPid"
                EventServiceManager.instance.rebind()
            }
            EVENT_PROCESS_UNBIND -> {
                processBound = false
                "receive event Process message  ---> process unBind"
                EventServiceManager.instance.rebind()
            }
            EVENT_PROCESS_DESTROY -> {
                processBound = false
                "receive event Process message  ---> process destroy"
                EventServiceManager.instance.startEventProcess()
            }
        }

    }

    companion object {
        //事件进程是否已经绑定
        @Volatile
        var processBound = false

        //标示事件进程的进程id ！！！--> 用来检查事件进程是否存活
        @Volatile
        var processPid = 0

        const val EVENT_PROCESS_START = "gx.action.process.event.start"

        const val EVENT_PROCESS_UNBIND = "gx.action.process.event.unbind"

        const val EVENT_PROCESS_DESTROY = "gx.action.process.event.destroy"

    }
}
