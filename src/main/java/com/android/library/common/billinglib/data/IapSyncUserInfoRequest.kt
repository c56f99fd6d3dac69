/*
 * Carries a uid plus device and system description strings as a Parcelable. writeToParcel writes
 * the three strings in a fixed order, and CREATOR reads them back positionally in that same order.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapSyncUserInfoRequest(
    var uid:String = "",
    var deviceInfo:String = "",
    var systemInfo:String = ""
) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uid)
        out.writeString(deviceInfo)
        out.writeString(systemInfo)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapSyncUserInfoRequest> = object : Parcelable.Creator<IapSyncUserInfoRequest> {
            override fun createFromParcel(parcel: Parcel): IapSyncUserInfoRequest {
                // The fields are non-null Strings, so writeToParcel never writes null. A parcel
                // written by other code with a null string would throw here.
                return IapSyncUserInfoRequest(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<IapSyncUserInfoRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
