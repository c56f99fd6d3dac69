package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.EventData

/** Tag of the Google channel (BillingEvent's Firebase events). */
const val CHANNEL_GOOGLE = "FireBase"

/** The Google channel's provider: its events go to Firebase Analytics. */
class GoogleAddressTrackProvider(
    commendInterceptor: AllEventInterceptor?,
    eventInterceptor: AllEventInterceptor?,
    eventCorrector: ((EventData) -> EventData)?
) : AddressTrackProvider(commendInterceptor, eventInterceptor, eventCorrector)
