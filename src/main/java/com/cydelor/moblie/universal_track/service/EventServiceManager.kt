/*
 * Manages the connection to EventService. It starts the service, binds to it, caches the resulting
 * IEventInterface in mainProcessImpl, and notifies each ServiceCallback once a connection is made.
 * The bind passes no auto-create flag, so it connects only after the service has been started;
 * EventService's start broadcast then triggers rebind. context must be assigned before any bind,
 * start or check, or the lateinit access throws.
 */
package com.cydelor.moblie.universal_track.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.cydelor.moblie.universal_track.ChannelManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 事件进程 EventService 的绑定与启动管理
 */
class EventServiceManager private constructor() : LifecycleEventObserver {
    /**
     * Null until a connection succeeds and again after a disconnect. In the same process it is the
     * Stub itself; otherwise it is a Proxy.
     */
    var mainProcessImpl: IEventInterface? = null

    // The application's context, set by the start; every bind and start goes through it.
    lateinit var context: Context

    // Told when the service is connected (ServiceCallback adds itself).
    val serviceCallbacks: MutableList<ServiceCallback> = CopyOnWriteArrayList()

    //尝试去调用对应进程的 service 将对应的aidl 缓存 起来
    private fun bindEventService(context: Context) {
        "Bind event process method has been called"
        try {
            // BIND_ABOVE_CLIENT marks the service as more important than this app when the system
            // must free memory.
            context.bindService(
                Intent(context, EventService::class.java),
                serviceConnection,
                Context.BIND_ABOVE_CLIENT
            )
        } catch (e: Exception) {
            "bind event Process with exception  -->" + e.message
        }
    }

    private fun startEventService(context: Context) {
        try {
            "start event Process method has been called"
            // Starting a service that is already running only delivers another onStartCommand. Any
            // exception is caught and not rethrown.
            context.startService(Intent(context, EventService::class.java))
        } catch (e: Exception) {
            "start event Process with exception  -->" + e.message
        }
    }

    fun rebind() {
        bindEventService(context)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            if (!ChannelManager.getInstance().isReady()) {
                "MultiProcess mode has been close interrupt connect"
                return
            }
            try {
                if (binder == null) {
                    "onServiceConnected called but service IBinder is null"
                    checkProcessAlive()
                    bindEventService(context)
                    return
                }
                //Then ! Now get  impl
                if (mainProcessImpl?.asBinder() == binder && EventProcessEventReceiver.processBound) {
                    "already bind eventService return"
                    return
                }
                mainProcessImpl = IEventInterface.Stub.asInterface(binder)
                "mainProcessImpl object ----> " + instance + ".mainProcessImpl"
                if (mainProcessImpl == null) {
                    checkProcessAlive()
                    "Call bind event process method in service asInterface is null"
                    bindEventService(context)
                } else {
                    EventProcessEventReceiver.processBound = true
                    "Connected to Event Process"
                    serviceCallbacks.forEach { it.onServiceConnected() }
                }
            } catch (e: Throwable) {
                "occur error is onService Connect Method msg ----> " + e.message
                // Any failure switches ChannelManager off. After that, this callback,
                // onStateChanged and EventProcessEventReceiver all return early.
                ChannelManager.getInstance().setReady(false)
                EventProcessEventReceiver.processBound = false
                "downGradeListener has been called"
                checkProcessAlive()
            }
        }

        // Called when the connection to the running service is lost, such as when its process
        // dies. It clears the cached interface and broadcasts UNBIND to this package, and the
        // receiver answers with rebind.
        override fun onServiceDisconnected(name: ComponentName) {
            EventProcessEventReceiver.processBound = false
            mainProcessImpl = null
            val intent = Intent()
            intent.action = EventProcessEventReceiver.EVENT_PROCESS_UNBIND
            context.sendBroadcast(intent.setPackage(context.packageName))
        }
    }

    /**
     * Returns whether the recorded pid is among the running app processes, and clears processBound
     * when it is not. For example, processPid 4321 with no running process of that pid gives
     * false, and a pid of 0 gives false without asking ActivityManager.
     */
    fun checkProcessAlive(): Boolean {
        "Call check event Process is alive method"
        if (EventProcessEventReceiver.processPid == 0) {
            EventProcessEventReceiver.processBound = false
            "Check result : event Process is dead"
            return false
        } else {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // runningAppProcesses may return null, so orEmpty turns that into no match.
            val alive = activityManager.runningAppProcesses.orEmpty().any { it.pid == EventProcessEventReceiver.processPid }
            if (!alive) {
                EventProcessEventReceiver.processBound = false
            }
            return alive
        }
    }

    fun startEventProcess() {
        startEventService(context)
    }

    /**
     * On both ON_START and ON_STOP, the alive check runs only for its effect on processBound. The
     * service is then started, which creates it again if it was killed.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!ChannelManager.getInstance().isReady()) {
            return
        }
        if (event === Lifecycle.Event.ON_START) {
            checkProcessAlive()
            "Check event Process when app onStart and Result is : event process is dead"
            "Call start event Process method in App ON_START"
            startEventService(context)
        } else if (event === Lifecycle.Event.ON_STOP) {
            checkProcessAlive()
            "Check event Process when app onStop and Result is : event process is dead"
            "Call start event Process method in App ON_STOP"
            startEventService(context)
        }
    }


    /**
     * instance is the only EventServiceManager, because the constructor is private.
     */
    companion object {
        val instance = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder = EventServiceManager()
    }
}
