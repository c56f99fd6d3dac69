package com.android.library.common.billinglib

/** How much billing logs: each level logs itself and the levels after it; NONE logs nothing. */
enum class LogLevel {
    DEBUG, INFO, ERROR, NONE
}
