package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

/**
 * Holds the config's interceptors for the channel providers; intercept answers true when the event or command
 * must not go on.
 */
class AllEventInterceptor(
    private val eventInterceptor: ((EventData) -> Boolean)?,
    private val commendInterceptor: ((CommendData) -> Boolean)?
) {
    fun intercept(eventData: EventData) = eventInterceptor?.invoke(eventData) == true

    fun intercept(commendData: CommendData) = commendInterceptor?.invoke(commendData) == true
}
