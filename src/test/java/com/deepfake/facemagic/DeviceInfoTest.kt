/*
 * Checks that the device-info channel answers getDeviceInfo with a map holding only the key
 * "level", whose value is an Int from 0 to 2, and answers any other method as not implemented.
 */
package com.deepfake.facemagic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Test
    fun deviceChannelAnswersTheLevel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        val reply = dart.call(MainActivity.CHANNEL_DEVICE_INFO, "getDeviceInfo")
        assertEquals(setOf("level"), (reply.value as Map<*, *>).keys)
        assertTrue((reply.value as Map<*, *>)["level"] as Int in 0..2)
        // Any method name other than getDeviceInfo has to come back flagged as not implemented.
        assertTrue(dart.call(MainActivity.CHANNEL_DEVICE_INFO, "other").notImplemented)
    }
}
