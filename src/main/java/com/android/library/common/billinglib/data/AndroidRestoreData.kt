/*
 * Carries the fields needed to restore one Google Play purchase and writes them to a Parcel and
 * back. Every field except uid is non-null.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The Google Play purchase sent to restore as androidStoreParam.
 */
data class AndroidRestoreData(
    var orderId: String = "",
    var purchaseToken: String = "",
    var uid: String? = "",
    var productId: String = ""
) : Parcelable {

    /**
     * The write order here must match the read order in createFromParcel, since a Parcel has no
     * field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderId)
        parcel.writeString(purchaseToken)
        parcel.writeString(uid)
        parcel.writeString(productId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AndroidRestoreData> {
        override fun createFromParcel(parcel: Parcel): AndroidRestoreData {
            // The !! reads assume the three non-null strings were written by writeToParcel; only
            // uid may come back null.
            return AndroidRestoreData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AndroidRestoreData?> {
            return arrayOfNulls(size)
        }
    }
}
