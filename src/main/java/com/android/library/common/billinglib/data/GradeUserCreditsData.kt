/*
 * Holds one purchase's token, order ID, product ID and uid as a Parcelable. The values are written
 * and read as four strings in declaration order, so both methods must change together when fields
 * change.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class GradeUserCreditsData(
    var purchaseToken: String ="",             //	购买的token
    var orderId: String = "",  //	订单的ID
    var productId: String ="",    //	产品的ID
    var uid: String = ""             //	uid
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.purchaseToken)
        parcel.writeString(this.orderId)
        parcel.writeString(this.productId)
        parcel.writeString(this.uid)
    }

    companion object CREATOR : Parcelable.Creator<GradeUserCreditsData> {
        /**
         * Reads the strings back in the order writeToParcel wrote them; the !! makes a null string
         * in the parcel throw a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): GradeUserCreditsData {
            return GradeUserCreditsData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<GradeUserCreditsData?> {
            return arrayOfNulls(size)
        }
    }

}
