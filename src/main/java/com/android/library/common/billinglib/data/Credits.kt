/*
 * Parcelable pair of a current credit count and a free flag, so it can travel in a Bundle.
 */
package com.android.library.common.billinglib.data

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class Credits(
    var currentCredits: Int,
    var free: Boolean
) : Parcelable
