/*
 * Wraps one optional string for Android Parcel transport; CREATOR rebuilds it through the parcel
 * constructor, which reads back what writeToParcel wrote.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Parcel
import android.os.Parcelable

class FaceBookTrackConfig() : ITrackConfig, Parcelable {
    /**
     * The read here has to match writeToParcel, and with a single string a written null comes back
     * as null.
     */
    constructor(parcel: Parcel) : this() {
        value = parcel.readString()
    }

    private var value: String? = null
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<FaceBookTrackConfig> {
        override fun createFromParcel(parcel: Parcel): FaceBookTrackConfig {
            return FaceBookTrackConfig(parcel)
        }

        override fun newArray(size: Int): Array<FaceBookTrackConfig?> {
            return arrayOfNulls(size)
        }
    }
}
