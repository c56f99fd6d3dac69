/*
 * Carries one command, a name plus an optional Bundle of parameters, between processes as a
 * Parcelable. Within this class the name is assigned only while unparceling. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 请求 指令 跨进程 进行数据传递实体类
 * 指令实体类 bean
 */
open class CommendData() : Parcelable {
    var commendName: String? = null //指令名称
        private set

    private var params: Bundle? = null //指令参数 bundle

    constructor(parcel: Parcel) : this() {
        commendName = parcel.readString()
        params = parcel.readBundle(Bundle::class.java.classLoader)
    }

    /**
     * The parameters are appended only when a Bundle is present. For example, name "open" with one
     * entry k=1 gives "commend : open, params :  k : 1,".
     */
    override fun toString(): String {
        return StringBuilder()
                .append("commend : ").append(commendName).append(",")
                .apply {
                    params?.also {
                        append(" params : ")
                        for (key in it.keySet()) {
                            append(" $key : ").append(it[key]).append(",")
                        }
                    }
                }.toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(commendName)
        parcel.writeBundle(params)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommendData> {
        override fun createFromParcel(parcel: Parcel): CommendData {
            return CommendData(parcel)
        }

        override fun newArray(size: Int): Array<CommendData?> {
            return arrayOfNulls(size)
        }
    }

}
