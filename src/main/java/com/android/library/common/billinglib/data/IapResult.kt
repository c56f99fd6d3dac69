/*
 * Holds a stored VIP state and works out whether it is active now, and can be passed between
 * components as a Parcelable. isVip combines the raw vip flag, hasVipRecord and expireTime, which
 * is in seconds. writeToParcel and CREATOR must agree on one fixed field order: vip, expireTime,
 * hasVipRecord, productId, purchaseTime.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class IapResult(
    private var vip: Boolean = false,
    val expireTime: Long? = 0L,
    val hasVipRecord: Boolean = false,
    val productId: String? = "",
    var purchaseTime: Long? = 0L
) : Serializable, Parcelable {
    // Evaluated once on first access; expireTime is in seconds
    @delegate:Transient
    val isVip: Boolean by lazy {
        // With a record, vip counts only until expiry: expireTime 1_700_000_000 becomes
        // 1_700_000_000_000 ms and is compared with the current clock. Without a record, the raw
        // vip flag is returned unchanged.
        if (hasVipRecord) {
            if (vip) {
                (expireTime ?: 0L) * 1000 > System.currentTimeMillis()
            } else {
                false
            }
        } else {
            vip
        }
    }

    fun isExpireVip(): Boolean {
        // A null expireTime also passes this check, because null is not equal to 0L.
        return !vip && hasVipRecord && expireTime != 0L
    }
    override fun toString(): String {
        // Both timestamps are treated as seconds and formatted in the default time zone. A null
        // timestamp prints as the epoch.
        return "{expireTime:${expireTime}: ${SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.US).format(
            Date((expireTime?:0)*1000))},{purchaseTime:${purchaseTime}:${SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.US).format(
            Date((purchaseTime ?: 0) * 1000)
        )}},hasVipRecord:$hasVipRecord,vip:${vip}, productId:$productId}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (vip) 1 else 0)
        // Each nullable Long is written as a 1/0 presence int, followed by the value only when it
        // is present.
        if (expireTime == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(this.expireTime)
        }
        out.writeInt(if (hasVipRecord) 1 else 0)
        out.writeString(productId)
        if (purchaseTime == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(this.purchaseTime!!)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapResult> = object : Parcelable.Creator<IapResult> {
            override fun createFromParcel(parcel: Parcel): IapResult {
                // Arguments are read in exactly the order writeToParcel wrote them. isVip is not
                // in the parcel and is recomputed lazily on the new object.
                return IapResult(
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<IapResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
