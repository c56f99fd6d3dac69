package com.cydelor.moblie.universal_track.service

/** Told when the event service is connected; each callback registers itself with EventServiceManager. */
abstract class ServiceCallback {
    init {
        EventServiceManager.instance.serviceCallbacks.add(this)
    }

    abstract fun onServiceConnected()
}
