/*
 * Holds a single completion flag that can be sent in a Parcel or through Java serialization.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class IapOrderCompleteResponse(
        var completeSuccess: Boolean = false
) : Serializable, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The flag goes out as 1 or 0, and createFromParcel maps any nonzero int back to true, so
        // true and false both survive a round trip unchanged.
        out.writeInt(if (completeSuccess) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderCompleteResponse?> = object : Parcelable.Creator<IapOrderCompleteResponse?> {
            override fun createFromParcel(parcel: Parcel): IapOrderCompleteResponse {
                return IapOrderCompleteResponse(
                        parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<IapOrderCompleteResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
