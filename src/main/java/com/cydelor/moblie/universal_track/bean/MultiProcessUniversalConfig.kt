/*
 * Holds a key, a string value, an extras Bundle and an enabled flag, parceled in that fixed order
 * so the object can be passed between processes.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class MultiProcessUniversalConfig() : Parcelable {
    private var configKey: String? = null
    private var configValue: String? = null
    private var extras: Bundle? = null
    private var enabled: Boolean = false

    constructor(parcel: Parcel) : this() {
        configKey = parcel.readString()
        configValue = parcel.readString()
        extras = parcel.readBundle(Bundle::class.java.classLoader)
        // enabled travels as a single byte: writeToParcel writes 1 for true and 0 for false, and
        // any non-zero byte reads back as true.
        enabled = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(configKey)
            writeString(configValue)
            writeBundle(extras)
            writeByte(if (enabled) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MultiProcessUniversalConfig> {
        override fun createFromParcel(parcel: Parcel): MultiProcessUniversalConfig {
            return MultiProcessUniversalConfig(parcel)
        }

        override fun newArray(size: Int): Array<MultiProcessUniversalConfig?> {
            return arrayOfNulls(size)
        }
    }
}
