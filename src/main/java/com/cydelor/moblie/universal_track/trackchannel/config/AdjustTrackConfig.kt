/*
 * Carries one optional string through an Android Parcel, and CREATOR rebuilds the object through
 * the parcel constructor.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Parcel
import android.os.Parcelable

class AdjustTrackConfig() : ITrackConfig, Parcelable {
    /**
     * Must read exactly what writeToParcel writes, in the same order; a null string round-trips as
     * null.
     */
    constructor(parcel: Parcel) : this() {
        value = parcel.readString()
    }

    private var value: String? = null



    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdjustTrackConfig> {
        override fun createFromParcel(parcel: Parcel): AdjustTrackConfig {
            return AdjustTrackConfig(parcel)
        }

        override fun newArray(size: Int): Array<AdjustTrackConfig?> {
            return arrayOfNulls(size)
        }
    }
}
