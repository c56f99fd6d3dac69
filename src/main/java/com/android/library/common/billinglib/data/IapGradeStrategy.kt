/*
 * Carries a token and an integer model that can be passed between Android components in a Parcel
 * or through Java serialization. writeToParcel and the CREATOR must use the same order: the token
 * string first, then the model int.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class IapGradeStrategy(
        var token: String? = "",
        var model: Int = 1

) : Serializable, Parcelable {
    // Valid only with a non-empty token and a positive model
    @delegate:Transient
    val isValid by lazy {
        // The result is computed once, on first read, so later assignments to token or model don't
        // change it; for example, a token "a" with model 0 gives false.
        !token.isNullOrEmpty() && model > 0
    }

    override fun toString(): String {
        return "{token:$token,model:$model}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(token)
        out.writeInt(model)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapGradeStrategy?> = object : Parcelable.Creator<IapGradeStrategy?> {
            override fun createFromParcel(parcel: Parcel): IapGradeStrategy {
                return IapGradeStrategy(
                        parcel.readString(),
                        parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<IapGradeStrategy?> {
                return arrayOfNulls(size)
            }
        }
    }
}
