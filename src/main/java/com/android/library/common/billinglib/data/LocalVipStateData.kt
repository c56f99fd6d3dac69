/*
 * Holds a locally kept VIP state (flag, expiry time, a server-mode flag and product ID) that can
 * be passed as a Parcel or serialized. The four fields are written and read in the same fixed
 * order.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class LocalVipStateData(
    var isVip: Boolean = false,
    var expireTime: Long = 0L,
    var isUserServerMode: Boolean = false,
    var productId: String = ""
) : Serializable, Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isVip) 1 else 0)
        // expireTime is non-null, so it is written directly with no presence flag.
        parcel.writeLong(expireTime)
        parcel.writeInt(if (isUserServerMode) 1 else 0)
        parcel.writeString(productId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocalVipStateData> {
        override fun createFromParcel(parcel: Parcel): LocalVipStateData {
            // Arguments are read in the write order: isVip, expireTime, isUserServerMode,
            // productId.
            return LocalVipStateData(
                parcel.readInt() != 0,
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<LocalVipStateData?> {
            return arrayOfNulls(size)
        }
    }
}
