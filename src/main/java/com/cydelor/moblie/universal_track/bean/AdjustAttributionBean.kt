/*
 * Holds one set of attribution details as eight nullable strings and lets it pass between
 * processes or components as a Parcelable. writeToParcel writes the fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order, so the two
 * lists must change together.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * atttribution 信息
 */
class AdjustAttributionBean(): Parcelable {
    private var trackerToken: String? = null //追踪器token

    private var trackerName: String? = null //追踪器name

    private var network: String? = null //网络名称

    private var campaign: String? = null //广告活动名称

    private var adgroup: String? = null //广告系列名称

    private var creative: String? = null //广告创意名称

    private var clickLabel: String? = null

    private var adid: String? = null //广告 id

    /**
     * Reads the eight strings in exactly the order writeToParcel wrote them. A Parcel carries no
     * field names, so adding, removing or reordering a field on one side only shifts every later
     * value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        trackerToken = parcel.readString()
        trackerName = parcel.readString()
        network = parcel.readString()
        campaign = parcel.readString()
        adgroup = parcel.readString()
        creative = parcel.readString()
        clickLabel = parcel.readString()
        adid = parcel.readString()
    }

    /**
     * Null fields print as the text null. For example, with only trackerToken = "t1" set, the
     * result is "trackerToken:t1,trackerName:null,...,adid:null".
     */
    override fun toString(): String {
        return StringBuilder()
                .append("trackerToken:").append(trackerToken).append(",")
                .append("trackerName:").append(trackerName).append(",")
                .append("network:").append(network).append(",")
                .append("campaign:").append(campaign).append(",")
                .append("adgroup:").append(adgroup).append(",")
                .append("creative:").append(creative).append(",")
                .append("clickLabel:").append(clickLabel).append(",")
                .append("adid:").append(adid).toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(trackerToken)
            writeString(trackerName)
            writeString(network)
            writeString(campaign)
            writeString(adgroup)
            writeString(creative)
            writeString(clickLabel)
            writeString(adid)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdjustAttributionBean> {
        override fun createFromParcel(parcel: Parcel): AdjustAttributionBean {
            return AdjustAttributionBean(parcel)
        }

        override fun newArray(size: Int): Array<AdjustAttributionBean?> {
            return arrayOfNulls(size)
        }
    }
}
