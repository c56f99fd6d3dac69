package com.android.library.common.billinglib.data

/** Which way a subscription changes level when a new one is bought over it. */
enum class IapGrade {
    UPGRADE, DOWNGRADE
}
