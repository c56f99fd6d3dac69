/*
 * Checks that a string put through one DefaultStorage is read back by a second instance on the
 * same Robolectric application, so stored values outlive the instance that wrote them.
 */
package com.android.library.common.billinglib

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultStorageTest {
    @Test
    fun aValuePutIsReadBackThroughANewStorage() {
        val context = RuntimeEnvironment.getApplication()
        DefaultStorage(context).putString("greeting", "hello")
        assertEquals("hello", DefaultStorage(context).getString("greeting"))
    }
}
