/*
 * Holds a record flag, a channel id and a name, and implements Parcelable so the value can be
 * written to and rebuilt from a Parcel.
 */
package com.lanrovo.trafficsource.net

import android.os.Parcel
import android.os.Parcelable

data class SocialMediaInfo(
        private val hasRecord: Boolean,
        private val channelId: String?,
        private val kolName: String?
) : Parcelable {
    /**
     * The boolean travels as one byte, 1 or 0. Fields are read in the order writeToParcel writes
     * them, so changing either order breaks unparceling.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readString(), parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (hasRecord) 1 else 0)
        parcel.writeString(channelId)
        parcel.writeString(kolName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SocialMediaInfo> {
        override fun createFromParcel(parcel: Parcel): SocialMediaInfo {
            return SocialMediaInfo(parcel)
        }

        override fun newArray(size: Int): Array<SocialMediaInfo?> {
            return arrayOfNulls(size)
        }
    }
}
