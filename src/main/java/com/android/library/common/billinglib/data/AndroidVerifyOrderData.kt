/*
 * Holds one Android purchase for server verification. It writes itself to a Parcel and rebuilds
 * itself from one, field by field in declaration order. Strings may be null, purchaseTime defaults
 * to 0 and productNum defaults to 1.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The Android purchase sent to issuePrivilegeV2, filled from PurchaseInfo; Gson writes the field
 * names as the JSON keys.
 */
data class AndroidVerifyOrderData(
    var orderId: String? = "",
    var currency: String? = "",
    var purchaseTime: Long = 0L,
    var firebaseid: String? = "",
    var price: String? = "",
    //true：买断 false：订阅
    var ifBuyOut: Boolean = false,
    var productId: String? = "",
    //orderId的MD5
    var token: String? = "",
    var purchaseToken: String? = "",
    var productNum: Int = 1,
    var quantity: String? = "",
    var revenue: String? = ""
) : Parcelable {

    /**
     * Fields are written strictly in constructor order; createFromParcel reads positionally, so
     * adding or moving a field means changing both methods together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderId)
        parcel.writeString(currency)
        parcel.writeLong(purchaseTime)
        parcel.writeString(firebaseid)
        parcel.writeString(price)
        // A Parcel gets the Boolean as an int here: true becomes 1 and false becomes 0.
        // createFromParcel turns any non-zero value back into true.
        parcel.writeInt(if (ifBuyOut) 1 else 0)
        parcel.writeString(productId)
        parcel.writeString(token)
        parcel.writeString(purchaseToken)
        parcel.writeInt(productNum)
        parcel.writeString(quantity)
        parcel.writeString(revenue)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AndroidVerifyOrderData> {
        override fun createFromParcel(parcel: Parcel): AndroidVerifyOrderData {
            // Each read consumes the next value in write order. For example, the sixth read is the
            // int that becomes ifBuyOut.
            return AndroidVerifyOrderData(
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AndroidVerifyOrderData?> {
            return arrayOfNulls(size)
        }
    }
}
