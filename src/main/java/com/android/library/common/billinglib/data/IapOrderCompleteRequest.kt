/*
 * Holds an order id that is written to a Parcel and read back from it as a single string.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapOrderCompleteRequest(
        var orderId: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(orderId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderCompleteRequest?> = object : Parcelable.Creator<IapOrderCompleteRequest?> {
            override fun createFromParcel(parcel: Parcel): IapOrderCompleteRequest {
                // The !! holds because writeToParcel only ever writes the non-null orderId; a
                // parcel holding a null string at this position would throw here.
                return IapOrderCompleteRequest(
                        parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<IapOrderCompleteRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
