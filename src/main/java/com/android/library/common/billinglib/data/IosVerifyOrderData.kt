/*
 * Bundles the details of one purchase and its receipt JSON for order verification, and passes them
 * between Android components as a Parcel. Each field is written in declaration order and read back
 * in the same order, and the flag that marks a one-time purchase rather than a subscription
 * travels as an int.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IosVerifyOrderData(
    //支付金额
    var revenue: String = "",
    //产品ID
    var productId: String = "",
    //支付数量
    var quantity: String = "",
    //币种
    var currency: String = "",
    //交易ID
    var transactionId: String = "",
    //是否是买断 true:买断，false：订阅
    var ifBuyOut: Boolean = false,
    var adid: String = "",
    //firebase的app_instance_id
    var firebaseId: String = "",
    //凭据数据，JSON字符串
    var receipt: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(revenue)
        parcel.writeString(productId)
        parcel.writeString(quantity)
        parcel.writeString(currency)
        parcel.writeString(transactionId)
        // true becomes 1 and false becomes 0, and the reader maps any nonzero value back to true.
        parcel.writeInt(if (ifBuyOut) 1 else 0)
        parcel.writeString(adid)
        parcel.writeString(firebaseId)
        parcel.writeString(receipt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IosVerifyOrderData> {
        override fun createFromParcel(parcel: Parcel): IosVerifyOrderData {
            // The reader must follow the writer's order. The non-null assertions match the
            // non-null String fields, so a Parcel holding a null string here throws instead of
            // building the object.
            return IosVerifyOrderData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Slots start as null until they are filled.
         */
        override fun newArray(size: Int): Array<IosVerifyOrderData?> {
            return arrayOfNulls(size)
        }
    }


}
