/*
 * Wraps an optional AndroidRestoreData for transport in a Parcel, writing a presence int before
 * the nested object's own fields. On reading, a 0 yields null, and any other value hands the
 * parcel to AndroidRestoreData.CREATOR, which must consume exactly what the nested writeToParcel
 * produced.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapOrderRestoreRequest(
        var androidStoreParam: AndroidRestoreData?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // No nested fields follow a 0, which matches the reader returning null straight after the
        // flag.
        if (androidStoreParam == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            androidStoreParam!!.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderRestoreRequest?> = object : Parcelable.Creator<IapOrderRestoreRequest?> {
            override fun createFromParcel(parcel: Parcel): IapOrderRestoreRequest {
                return IapOrderRestoreRequest(
                        if (parcel.readInt() == 0) null else AndroidRestoreData.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<IapOrderRestoreRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
