/*
 * Drives the consent channel of a new MainActivity for each test and checks when the consent
 * layer's dialog opens. The layer's answer must set every FirebaseAnalytics consent type to
 * granted or denied. Outside the consent region, every type is granted without a layer. The system
 * property cmp.consentRegion switches the region off and is cleared after each test, so the next
 * test starts in the region again.
 */
package com.deepfake.facemagic

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    /**
     * Builds the expected consent map, with every ConsentType set to the same status.
     */
    private val all = { status: FirebaseAnalytics.ConsentStatus -> FirebaseAnalytics.ConsentType.values().associateWith { status } }

    @After
    fun inConsentRegionAgain() {
        System.clearProperty("cmp.consentRegion")
    }

    private fun startInvoke() = dart.call(MainActivity.CHANNEL_CMP, "cmpStartInvoke").value

    private fun answerLayer(button: Int) {
        val layer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(layer.isShowing)
        layer.getButton(button).performClick()
        // waitFor(0) idles the main looper once, so the click's work has run before the next
        // assertion.
        Dart.waitFor(0) { true }
    }

    @Test
    fun layerOpensWhenConsentIsNeededAndItsAnswerReachesAnalytics() {
        assertEquals("CMP request show", startInvoke())
        answerLayer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(all(FirebaseAnalytics.ConsentStatus.GRANTED), FirebaseAnalytics.getInstance(activity).consent)
        assertEquals("CMP manual close", dart.call(MainActivity.CHANNEL_CMP, "cmpManualClose").value)
        // A method the channel does not know is answered with notImplemented.
        assertTrue(dart.call(MainActivity.CHANNEL_CMP, "other").notImplemented)
    }

    @Test
    fun checkGrantsOnlyWhenEveryPurposeAndVendorIsEnabled() {
        startInvoke()
        answerLayer(DialogInterface.BUTTON_NEGATIVE)
        val afterAnswer = FirebaseAnalytics.received().size
        assertEquals(all(FirebaseAnalytics.ConsentStatus.DENIED), FirebaseAnalytics.getInstance(activity).consent)

        // Reset, so that getLatestDialog returns null unless a new layer opens.
        ShadowDialog.reset()
        startInvoke()
        assertNull("answered consent opens no layer", ShadowDialog.getLatestDialog())
        // A second start after an answer adds nothing to analytics.
        assertEquals(afterAnswer, FirebaseAnalytics.received().size)

        // Outside the region consent is granted without asking, even after the earlier denial.
        System.setProperty("cmp.consentRegion", "false")
        startInvoke()
        assertEquals(all(FirebaseAnalytics.ConsentStatus.GRANTED), FirebaseAnalytics.getInstance(activity).consent)
    }
}
