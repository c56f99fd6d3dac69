/*
 * Checks that an event tracked while the tracker is set not ready and an event tracked after the
 * services start both reach analytics, in that order and with their parameters, as logged text.
 */
package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.EventDataFactory
import com.deepfake.facemagic.Dart
import com.deepfake.facemagic.EngineExample
import com.deepfake.facemagic.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UniversalTrackerTest {
    @Test
    fun eventsTrackedBeforeAndAfterTheEventServiceIsBoundReachAnalytics() {
        val tracker = UniversalTracker.getInstance()
        tracker.setReady(false)
        // Only entries after this count are compared, because earlier tests in the same process
        // may already have logged events.
        val seen = FirebaseAnalytics.received().size
        tracker.trackEvent(CHANNEL_ADDRESS, EventDataFactory.createRevenueEvent("early", 1.5, "EUR", null, null), false)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        EngineExample.startServices(activity.application)
        // Waits for the early event to arrive first, so it is logged before the purchase event and
        // the expected order holds.
        Dart.waitFor(3000) { FirebaseAnalytics.received().size > seen }
        val purchase = EventDataFactory.createPurchaseEvent("purchase_success", 4.99, "USD", "GPA.1", "store", null)
        tracker.trackEvent(CHANNEL_GOOGLE, purchase, false)

        // The expected text lists parameters in alphabetical key order, and the null factory
        // arguments appear as no key at all.
        assertEquals(listOf("logEvent early {currency=EUR, price=1.5}",
            "logEvent purchase_success {currency=USD, order_num=GPA.1, source=store, value=4.99}"),
            FirebaseAnalytics.received().drop(seen))
    }
}
