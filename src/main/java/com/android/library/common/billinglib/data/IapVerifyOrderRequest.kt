/*
 * Wraps optional Android and iOS verification payloads for parcelling. Each payload is written as
 * a presence int followed by the nested object's own parcel data. CREATOR reads each flag and
 * hands the parcel to that type's CREATOR, so nested reads continue from the same position.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

class IapVerifyOrderRequest(
    var androidReportData : AndroidVerifyOrderData?,
    var iosReportData : IosVerifyOrderData?
) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A 0 flag marks null. The nested data is written inline with no type tag, so the reader
        // knows its type only from its position.
        if (androidReportData == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            androidReportData?.writeToParcel(out, flags)
        }
        if (iosReportData == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            iosReportData?.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapVerifyOrderRequest> = object : Parcelable.Creator<IapVerifyOrderRequest> {
            override fun createFromParcel(parcel: Parcel): IapVerifyOrderRequest {
                // The Android payload must be fully consumed before the iOS flag is read. This
                // depends on each nested createFromParcel reading exactly what its writeToParcel
                // wrote.
                return IapVerifyOrderRequest(
                    if (parcel.readInt() == 0) null else AndroidVerifyOrderData.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else IosVerifyOrderData.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<IapVerifyOrderRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
