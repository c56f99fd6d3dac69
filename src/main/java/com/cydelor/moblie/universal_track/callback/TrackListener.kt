/*
 * Callback that receives an EventData or a CommendData, with one method for each.
 */
package com.cydelor.moblie.universal_track.callback

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

interface TrackListener {
    fun onEvent(eventData: EventData)

    fun onCommend(commendData: CommendData)
}
