package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.callback.TrackListener
import com.cydelor.moblie.universal_track.service.EventServiceManager
import com.google.firebase.analytics.FirebaseAnalytics

/** Tag of the ad channel (BillingEvent's Facebook and Adjust events). */
const val CHANNEL_ADDRESS = "FaceBook"

/**
 * A channel's provider: an event that the interceptor lets pass goes, corrected, to the app's analytics
 * (no ad network's SDK is in the app).
 */
open class AddressTrackProvider(
    private val commendInterceptor: AllEventInterceptor?,
    private val eventInterceptor: AllEventInterceptor?,
    private val eventCorrector: ((EventData) -> EventData)?
) : TrackListener {
    override fun onEvent(eventData: EventData) {
        if (eventInterceptor?.intercept(eventData) == true) return
        val event = eventCorrector?.invoke(eventData) ?: eventData
        FirebaseAnalytics.getInstance(EventServiceManager.instance.context).logEvent(event.eventKey!!, event.params)
    }

    override fun onCommend(commendData: CommendData) {
        commendInterceptor?.intercept(commendData)
    }
}
