/*
 * Moves five optional strings and an optional Bundle across an Android Parcel; CREATOR hands the
 * parcel to the secondary constructor, which reads the fields in the exact order writeToParcel
 * writes them.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class FireBaseTrackConfig() : ITrackConfig, Parcelable {
    /**
     * Parcel data carries no field names, so reading first through fifth and then the bundle must
     * mirror writeToParcel; swapping two lines would silently swap their values.
     */
    constructor(parcel: Parcel) : this() {
        firstValue = parcel.readString()
        secondValue = parcel.readString()
        thirdValue = parcel.readString()
        fourthValue = parcel.readString()
        fifthValue = parcel.readString()
        // The class loader is passed so the Bundle's contents can be unmarshalled when they are
        // read.
        bundle = parcel.readBundle(Bundle::class.java.classLoader)
    }

    private var firstValue: String? = null
    private var secondValue: String? = null
    private var thirdValue: String? = null
    private var fourthValue: String? = null
    private var fifthValue: String? = null
    private var bundle: Bundle? = null
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstValue)
        parcel.writeString(secondValue)
        parcel.writeString(thirdValue)
        parcel.writeString(fourthValue)
        parcel.writeString(fifthValue)
        parcel.writeBundle(bundle)
    }

    companion object CREATOR : Parcelable.Creator<FireBaseTrackConfig> {
        override fun createFromParcel(parcel: Parcel): FireBaseTrackConfig {
            return FireBaseTrackConfig(parcel)
        }

        override fun newArray(size: Int): Array<FireBaseTrackConfig?> {
            return arrayOfNulls(size)
        }
    }
}
