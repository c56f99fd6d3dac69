/*
 * Describes an order to report, made of product id, order id, local and server verification data,
 * a source that defaults to "google_play", and a uid. It is sent as a Parcelable made of six
 * strings whose order is shared by writeToParcel and CREATOR.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapUploadFailedOrderRequest(
    var productId:String = "",
    var orderId: String = "",
    var localVerificationData: String = "",
    var serverVerificationData: String = "",
    var source: String = "google_play",
    var uid:String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order is the parcel layout. Reordering, adding or removing a field here must be
     * mirrored in createFromParcel, or values land in the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(productId)
        out.writeString(orderId)
        out.writeString(localVerificationData)
        out.writeString(serverVerificationData)
        out.writeString(source)
        out.writeString(uid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapUploadFailedOrderRequest> = object : Parcelable.Creator<IapUploadFailedOrderRequest> {
            override fun createFromParcel(parcel: Parcel): IapUploadFailedOrderRequest {
                // The six reads map positionally onto the constructor parameters. Each read is
                // asserted non-null, which matches the non-null fields written above.
                return IapUploadFailedOrderRequest(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<IapUploadFailedOrderRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
