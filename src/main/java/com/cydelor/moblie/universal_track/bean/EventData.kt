/*
 * Carries one tracking event, made of an integer type, a Bundle of parameters and an event key,
 * between processes as a Parcelable. The fields are public and mutable so callers can fill them
 * in, but CREATOR and the Parcel constructor always rebuild a plain EventData, even if a subtype
 * was written.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 请求 事件 跨进程 进行数据传递实体类
 * 事件实体类 bean
 */
open class EventData(): Parcelable {
    var dataType: Int? = null
    var params: Bundle? = null //事件参数 bundle
    var eventKey: String? = null //事件key

    constructor(parcel: Parcel) : this() {
        (parcel.readValue(Int::class.java.classLoader) as? Int)?.also { dataType = it }
        params = parcel.readBundle(Bundle::class.java.classLoader)
        eventKey = parcel.readString()
    }

    override fun toString(): String {
        return StringBuilder().append("dataType : ").append(dataType).append(",")
                .append(" eventKey : ").append(eventKey).append(",")
                .apply {
                    params?.also {  for (key in it.keySet()) append(" $key : ").append(it[key]).append(",") }
                }.toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(dataType)
        parcel.writeBundle(params)
        parcel.writeString(eventKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EventData> {
        override fun createFromParcel(parcel: Parcel): EventData {
            return EventData(parcel)
        }

        override fun newArray(size: Int): Array<EventData?> {
            return arrayOfNulls(size)
        }
    }

}
