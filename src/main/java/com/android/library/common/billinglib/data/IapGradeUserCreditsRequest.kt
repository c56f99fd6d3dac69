/*
 * Wraps an optional GradeUserCreditsData so it can travel in a Parcel. A leading int marks whether
 * the nested object follows, and the reader checks that int before handing the rest of the parcel
 * to GradeUserCreditsData.CREATOR.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapGradeUserCreditsRequest(
        var androidReissue: GradeUserCreditsData?

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A 0 with nothing after it lets createFromParcel restore null without reading any nested
        // fields.
        if (androidReissue == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            androidReissue!!.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapGradeUserCreditsRequest?> = object : Parcelable.Creator<IapGradeUserCreditsRequest?> {
            override fun createFromParcel(parcel: Parcel): IapGradeUserCreditsRequest {
                return IapGradeUserCreditsRequest(
                        if (parcel.readInt() == 0) null else GradeUserCreditsData.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<IapGradeUserCreditsRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
