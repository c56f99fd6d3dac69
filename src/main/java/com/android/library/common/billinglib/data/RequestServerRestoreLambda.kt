package com.android.library.common.billinglib.data

/**
 * Restore callback that ignores its result and always returns null.
 */
internal object RequestServerRestoreLambda : (Boolean) -> Void? {
    override fun invoke(result: Boolean) = null
}
