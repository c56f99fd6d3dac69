/*
 * Holds the result of an in-app order verification (success, VIP status, order validity, expiry
 * and purchase times, product ID) so it can travel between Android components as a Parcel or
 * through Java serialization. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order, and each nullable Long is stored as an int flag followed by the value only when present.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class IapVerifyOrderResponse(
    //校验是否成功 true：成功,false：失败
    var processSuccess: Boolean = false,
    //订阅有效期
    var expireTime: Long? = 0L,
    //是否是vip true：是 false:不是
    var vip: Boolean = false,
    //订单是否有效 true:有效 false:无效
    var validOrder: Boolean = false,
    //订单有效类型
    var validOrderType: Int = 0,
    //商品ID
    var productId: String? = "",
    //购买时间
    var purchaseTime: Long? = 0L
) : Serializable, Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as ints 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (processSuccess) 1 else 0)
        // 可空 Long：先写标记位 (0 = null, 1 = 有值)，再写值
        val expireTime = expireTime
        if (expireTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(expireTime)
        }
        parcel.writeInt(if (vip) 1 else 0)
        parcel.writeInt(if (validOrder) 1 else 0)
        parcel.writeInt(validOrderType)
        // writeString accepts null, and readString returns it as null, so a null productId
        // survives the round trip.
        parcel.writeString(productId)
        val purchaseTime = purchaseTime
        if (purchaseTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(purchaseTime)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IapVerifyOrderResponse> {
        override fun createFromParcel(parcel: Parcel): IapVerifyOrderResponse {
            // Reads in exactly the write order. For example, a null expireTime wrote only the flag
            // 0, so the reader sees 0 and skips readLong.
            return IapVerifyOrderResponse(
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        /**
         * Only the array is sized; every slot starts as null.
         */
        override fun newArray(size: Int): Array<IapVerifyOrderResponse?> {
            return arrayOfNulls(size)
        }
    }
}
