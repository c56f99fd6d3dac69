/*
 * Runs the event side of the tracker as a Service. It exposes a binder whose trackEvent checks its
 * input and hands events to UniversalTracker. It announces its creation, with its pid, and its
 * destruction through broadcasts limited to its own package, which EventProcessEventReceiver
 * answers by rebinding or restarting.
 */
package com.cydelor.moblie.universal_track.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import android.text.TextUtils

import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.EventData

/**
 * 事件 进程service
 */
class EventService: Service() {

    private var binder: IEventInterface.Stub? = null

    override fun onBind(intent: Intent): IBinder? {
        "EventService onBind  return Binder $binder"
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        "EventService Now created"
        // The system calls onCreate before onBind, so onBind never returns this field before it
        // has been set.
        binder = EventServiceStub()
        val intent = Intent()
        intent.action = EventProcessEventReceiver.EVENT_PROCESS_START
        intent.putExtra("pid", Process.myPid())
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        "EventService Destroyed"
        val intent = Intent()
        intent.action = EventProcessEventReceiver.EVENT_PROCESS_DESTROY
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId:Int): Int {
        super.onStartCommand(intent, flags, startId)
        "onStartCommand EventService onStartCommand"
        // If the process is killed, the system restarts the service and redelivers the last start
        // intent.
        return START_REDELIVER_INTENT
    }


    inner class EventServiceStub : IEventInterface.Stub() {
        override fun trackEvent(eventChannelTag: String?, data: EventData?) {
            // Calls with an empty tag, no data or an empty event key are dropped. The !! below
            // only satisfies the compiler, since isEmpty has already ruled out null.
            if (TextUtils.isEmpty(eventChannelTag) || data == null || TextUtils.isEmpty(data.eventKey)) {
                "Invalid params eventChannelTag or eventData or eventKey is null"
                return
            }
            // 真正进行 分发事件
            UniversalTracker.getInstance().trackEvent(eventChannelTag!!, data)
        }
    }
}
