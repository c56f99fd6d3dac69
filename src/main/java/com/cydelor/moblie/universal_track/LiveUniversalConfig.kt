package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

/**
 * The tracker's settings, read when the channels are built: an event interceptor and a command interceptor
 * (each returns true to stop what it is given) and an event corrector (returns the event to send instead).
 */
class LiveUniversalConfig(
    val eventInterceptor: ((EventData) -> Boolean)? = null,
    val commendInterceptor: ((CommendData) -> Boolean)? = null,
    val eventCorrector: ((EventData) -> EventData)? = null
)
