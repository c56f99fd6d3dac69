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
        val reply = Dart(activity).call(MainActivity.CHANNEL_DEVICE_INFO, "getDeviceInfo")
        val level = (reply.value as Map<*, *>)["level"] as Int
        assertTrue(level in 0..2)
        assertTrue(Dart(activity).call(MainActivity.CHANNEL_DEVICE_INFO, "other").notImplemented)
        assertEquals(mapOf("level" to level), reply.value)
    }
}
