/*
 * A no-argument callback that does nothing when invoked.
 */
package com.android.library.common.billinglib.data

//空的结果实现
object EmptySetupBlock : () -> Unit {
    override fun invoke() {

    }
}
