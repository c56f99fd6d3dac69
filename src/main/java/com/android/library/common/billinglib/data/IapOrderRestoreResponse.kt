/*
 * Holds the result of an order restore: expiry and purchase times, vip and order-validity flags,
 * an order type and a product id, sent by Parcel or Java serialization. writeToParcel and
 * createFromParcel must keep the same field order, and each nullable Long is preceded by a 1 or 0
 * presence int.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class IapOrderRestoreResponse(
    var expireTime: Long? = 0,
    var vip: Boolean = false,
    var validOrder: Boolean = false,
    var validOrderType: Int = 0,
    var productId: String? = "",
    var purchaseTime: Long? = 0
) : Serializable, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // For example, a null expireTime writes only 0, while 5000 writes 1 and then the long
        // 5000; the reader reads the flag first and skips readLong when it sees 0.
        if (expireTime == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong((expireTime)!!)
        }
        out.writeInt(if (vip) 1 else 0)
        out.writeInt(if (validOrder) 1 else 0)
        out.writeInt(validOrderType)
        // productId is written directly without a flag, and a null string reads back as null.
        out.writeString(productId)
        if (purchaseTime == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong((purchaseTime)!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderRestoreResponse?> = object : Parcelable.Creator<IapOrderRestoreResponse?> {
            override fun createFromParcel(parcel: Parcel): IapOrderRestoreResponse {
                return IapOrderRestoreResponse(
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<IapOrderRestoreResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
