/*
 * Drives the app's billing channel as Dart would, through a Dart player over a Robolectric
 * MainActivity. It runs against a test Play Billing client that takes payment only inside
 * whileStoreIsPaid, and a BillingServer started once for the process. Each test configures its own
 * user id, waits for the three catalogue products and then calls channel methods. It checks the
 * replies, the calls the Android side makes back to Dart, BillingManager's shared state and what
 * analytics receives. BillingManager's state outlives a test, so the assertions look only at what
 * the current user produced.
 */
package com.deepfake.facemagic

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import billingserver.BillingServer
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.whileStoreIsPaid
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.data.BillingManager
import com.android.library.common.billinglib.toJsonString
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanrovo.trafficsource.net.NetCallback
import com.lanrovo.trafficsource.net.NetWorkResult
import io.flutter.plugins.inapppurchase.BillingManagerConnector
import io.flutter.plugins.inapppurchase.GradeLevel
import io.flutter.plugins.inapppurchase.PurchaseResult
import io.flutter.plugins.inapppurchase.RestoreResult
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import playstore.PlayStore
import retrofit2.Call
import retrofit2.Response
import java.lang.reflect.Proxy

/** The billing jobs through the purchase channel, on the Play Billing and billing server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * Set by configure on its first call in a test. A later call with started = true reuses them,
     * so that form must follow a plain call.
     */
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart

    /** Starts the app (unless [started]) and configures billing for [userId], as Dart does, until the store's products are in. */
    private fun configure(userId: String, started: Boolean = false) {
        if (!started) {
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            dart = Dart(activity)
            EngineExample.startServices(activity.application)
        }
        // Two subscriptions and one in-app product. The wait at the end of configure counts on
        // exactly these three, and the type strings are passed as they stand.
        val skus = listOf("subs" to "vip_weekly", "subs" to "vip_yearly", "inapp_comsume" to "credits_10")
        // The arguments are plain maps, lists and strings, the shapes the standard codec carries
        // from Dart.
        call(BillingManagerConnector.CONFIGURATION, mapOf(
            "skuList" to skus.map { (type, id) -> mapOf("skuType" to type, "skuId" to id) },
            "userId" to userId,
            "dioInfo" to mapOf("host" to server.address(), "language" to "en")
        ))
        // Configuration replies before the products load, so this waits up to 5 s for all three.
        // The result is ignored: a timeout fails only the later assertions.
        Dart.waitFor(5000) { BillingManager.allProductInfoMap.size == 3 }
    }

    /**
     * Waits up to 10 s for the reply. A call left unanswered gives a null value, which the
     * callers' casts to Map then reject.
     */
    private fun call(method: String, arguments: Any? = null) =
        dart.call(MainActivity.CHANNEL_BILLING, method, arguments, 10_000).value

    /**
     * The reply map holds purchaseCode and, on success, purchaseInfo.
     */
    private fun buy(skuId: String) = call(BillingManagerConnector.BUY_PRODUCT, mapOf("skuId" to skuId, "from" to "test")) as Map<*, *>

    /**
     * Reads isSuccess from each VIP-state call's iapResult in the order sent, so [false] means
     * exactly one report, and that report says not VIP.
     */
    private fun vipStatesSentToDart() = dart.calls.filter { it.second == BillingManagerConnector.ON_IAPREUSLTCHANGED }
        .map { ((it.third as Map<*, *>)["iapResult"] as Map<*, *>)["isSuccess"] }

    /**
     * last throws NoSuchElementException when no VIP-state call was sent.
     */
    private fun lastVipStateSentToDart() =
        (dart.calls.last { it.second == BillingManagerConnector.ON_IAPREUSLTCHANGED }.third as Map<*, *>)["iapResult"] as Map<*, *>

    @Test
    fun configurationConnectsToTheStoreAndSendsTheVipStateToDart() {
        configure("user-configure")
        Dart.waitFor(5000) { vipStatesSentToDart().isNotEmpty() }
        assertTrue(BillingManager.isReady())
        // A new user with nothing bought gets exactly one report, and it says not VIP.
        assertEquals(listOf(false), vipStatesSentToDart())
    }

    @Test
    fun theProductListHasTheCataloguesProductsAndPrices() {
        configure("user-products")
        val reply = call(BillingManagerConnector.QUERY_PRODUCTINFO) as Map<*, *>
        assertEquals(BillingResponseCode.OK, (reply["billingResult"] as Map<*, *>)["responseCode"])
        // Keying by productId makes the check ignore list order, while still requiring exactly the
        // configured ids.
        val products = (reply["productDetailsList"] as List<*>).associateBy { (it as Map<*, *>)["productId"] }
        assertEquals(setOf("vip_weekly", "vip_yearly", "credits_10"), products.keys)
        // credits_10 is a one-time product, so its price sits in oneTimePurchaseOfferDetails
        // rather than in subscription offers.
        val credits = (products["credits_10"] as Map<*, *>)["oneTimePurchaseOfferDetails"] as Map<*, *>
        assertEquals("$1.99", credits["formattedPrice"])
    }

    @Test
    fun anUnpaidBuyFailsWithItsCodeAndGivesNoVip() {
        configure("user-unpaid")
        // The new user's VIP state comes after the products: a test before may have left the flag set.
        Dart.waitFor(5000) { vipStatesSentToDart().isNotEmpty() }
        // Outside whileStoreIsPaid the store does not take payment. The reply then holds only the
        // store's USER_CANCELED code, with no purchaseInfo.
        assertEquals(mapOf("purchaseCode" to BillingResponseCode.USER_CANCELED), buy("vip_weekly"))
        assertFalse(BillingManager.isVip)
        // Each billing event reaches Dart and, through BillingEvent, the analytics stand-in.
        assertTrue(dart.calls.any { it.second == BillingManagerConnector.ON_EVENT && (it.third as Map<*, *>)["eventName"] == "IapPurchaseStep3" })
        // Analytics may log after the channel reply, hence the wait; entries read "logEvent <name>
        // {params}".
        assertTrue(Dart.waitFor(3000) { FirebaseAnalytics.received().any { it.startsWith("logEvent IapPurchaseStep3 ") } })
    }

    @Test
    fun aPaidBuyIsVerifiedByTheServerMakesTheUserVipAndRestores() {
        configure("user-paid")
        // An extra event parameter the app set without a value goes along as the text "null".
        Billing.getInstance().setEventExtraParam(Bundle().apply { putString("campaign", null) })
        // The restore runs inside the paid block because whileStoreIsPaid empties the store's
        // owned purchases when the block ends.
        val reply = whileStoreIsPaid {
            buy("vip_weekly").also {
                val restore = call(BillingManagerConnector.RESTORE_PURCHASES) as Map<*, *>
                assertEquals(RestoreResult.Success.value, restore["restoreCode"])
            }
        }
        assertEquals(PurchaseResult.VerifySuccess.value, reply["purchaseCode"])
        assertEquals("vip_weekly", (reply["purchaseInfo"] as Map<*, *>)["productId"])
        assertTrue(BillingManager.isVip)
        assertEquals(true, vipStatesSentToDart().last())
        // The purchase-log call to Dart can come after the buy reply, so it is waited for.
        assertTrue(Dart.waitFor(3000) { dart.calls.any { it.second == BillingManagerConnector.ON_LOGPURCHASE } })
        // BillingEvent's Facebook and Firebase events reach the analytics stand-in through their tracking channels.
        val order = "order_num=${(reply["purchaseInfo"] as Map<*, *>)["orderId"]},"
        // Keeps the entries that carry this order's order_num and takes the event name, the second
        // word. The trailing comma in order stops GPA.1 from matching order_num=GPA.12.
        val purchaseEvents = { FirebaseAnalytics.received().filter { order in it }.map { it.split(' ')[1] } }
        Dart.waitFor(3000) { purchaseEvents().size == 2 }
        assertEquals(listOf("purchase_success_billing", "purchase_success"), purchaseEvents())
        // Clears the shared extra parameter so later tests log without it.
        Billing.getInstance().setEventExtraParam(null)

        // An order kept as failed (as when the app closed mid-check) is found in Dart's storage and verified again.
        val bought = BillingManager.allPurchaseInfo.single()
        // The kept order is expected to reach Dart's storage through IapStorage#putString, hence
        // the wait on dart.storage.
        IapInfo.saveFailedOrder(bought.toJsonString())
        Dart.waitFor(3000) { dart.storage.containsKey("sp_key_failed_order") }
        // The retry looks up the kept order by orderId and verifies it against the running server.
        val retry = call(BillingManagerConnector.VERIFY_ORDER, mapOf("orderId" to bought.orderId, "from" to "test")) as Map<*, *>
        assertEquals(PurchaseResult.VerifySuccess.value, retry["purchaseCode"])
    }

    @Test
    fun aServerErrorWithAnEmptyBodyReachesTheCallersFailure() {
        val failures = mutableListOf<Int>()
        val callback = object : NetCallback<Boolean>() {
            override fun onSuccess(data: Boolean) {}
            override fun onFail(code: Int, msg: String?, t: Throwable?) { failures += code }
        }
        @Suppress("UNCHECKED_CAST")
        val call = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Call::class.java)) { _, _, _ -> null }
            as Call<NetWorkResult<Boolean>>
        // An HTTP 500 with an empty body still reaches onFail with code 500, even though there is
        // nothing to parse.
        callback.onResponse(call, Response.error(500, "".toResponseBody()))
        assertEquals(listOf(500), failures)
    }

    @Test
    fun aRestoreWithNothingBoughtAnswersNoPurchase() {
        configure("user-restore")
        val reply = call(BillingManagerConnector.RESTORE_PURCHASES) as Map<*, *>
        // With nothing bought, restore answers NoPurchased rather than a failure code.
        assertEquals(RestoreResult.NoPurchased.value, reply["restoreCode"])
    }

    @Test
    fun retryingAnOrderThatWasNeverStoredFailsVerification() {
        configure("user-retry")
        // GPA.0000 was never kept as a failed order, so the reply holds only VerifyFailed and no
        // purchaseInfo.
        val reply = call(BillingManagerConnector.VERIFY_ORDER, mapOf("orderId" to "GPA.0000", "from" to "test"))
        assertEquals(mapOf("purchaseCode" to PurchaseResult.VerifyFailed.value), reply)
    }

    @Test
    fun theSettingsApply() {
        configure("user-settings")
        // The setting arrives as the int 0, not a boolean, and turns the restore toast off.
        call(BillingManagerConnector.SET_ENABLE_RESTORE_TOAST, 0)
        assertFalse(IapInfo.enableRestoreHintToast)
    }

    @Test
    fun aResumeAfterTheBackOffRestoresAgainAndDoublesTheBackOff() {
        configure("user-resume")
        // restoreTime 0 puts the last restore far enough back that this resume counts as past the
        // back-off.
        BillingManager.restoreTime = 0
        val backOff = BillingManager.restoreOffsetTime
        BillingManager.lifecycleCallback.onActivityResumed(activity)
        // The back-off doubles up to a cap of 600000: 200000 becomes 400000, while 400000 becomes
        // 600000 rather than 800000.
        assertEquals(minOf(backOff * 2, 600_000L), BillingManager.restoreOffsetTime)
        assertTrue(Dart.waitFor(5000) {
            // The restore started on resume reports an eventMap with from onResumeOffset and
            // status start.
            dart.calls.any { (it.third as? Map<*, *>)?.get("eventMap") == mapOf("from" to "onResumeOffset", "status" to "start") }
        })
    }

    @Test
    fun aBuyWithoutNetworkAnswersNetworkError() {
        configure("user-offline")
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, isNetworkAvailable is false, and the buy answers NETWORK_ERROR
        // as its only field.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(mapOf("purchaseCode" to BillingResponseCode.NETWORK_ERROR), buy("vip_weekly"))
    }

    @Test
    fun keptFailedOrdersAreVerifiedAgainstTheStoresRecordOnceTheServerAnswers() {
        configure("user-outage")
        // With the server stopped the paid buy cannot be verified; the 30 s wait gives the server
        // call time to fail.
        server.stop()
        val reply = try {
            whileStoreIsPaid {
                dart.call(MainActivity.CHANNEL_BILLING, BillingManagerConnector.BUY_PRODUCT,
                    mapOf("skuId" to "vip_weekly", "from" to "test"), 30_000).value as Map<*, *>
            }
        } finally {
            // restart runs in finally so later tests find the server again at the address
            // billing's client was built on.
            server.restart()
        }
        assertEquals(PurchaseResult.VerifyFailed.value, reply["purchaseCode"])
        val paid = reply["purchaseInfo"] as Map<*, *>
        // The paid but unverified order is kept under sp_key_failed_order in Dart's storage for a
        // later check.
        assertTrue(dart.storage.getValue("sp_key_failed_order").contains(paid["orderId"] as String))

        // An order the store never paid is refused at once and stays kept; the user is no VIP.
        IapInfo.saveFailedOrder("""{"orderId":"GPA.forged","productId":"vip_yearly","purchaseToken":"forged","purchaseTime":1}""")
        Dart.waitFor(3000) { dart.storage.getValue("sp_key_failed_order").contains("GPA.forged") }
        val forged = call(BillingManagerConnector.VERIFY_ORDER, mapOf("orderId" to "GPA.forged", "from" to "test"))
        assertEquals(mapOf("purchaseCode" to PurchaseResult.VerifyFailed.value), forged)
        assertFalse(BillingManager.isVip)

        // The next user report verifies the kept paid order and drops it; the report after makes the user VIP until the store's period ends.
        configure("user-outage", started = true)
        assertTrue(Dart.waitFor(5000) { !dart.storage.getValue("sp_key_failed_order").contains(paid["orderId"] as String) })
        assertTrue(dart.storage.getValue("sp_key_failed_order").contains("GPA.forged"))
        configure("user-outage", started = true)
        assertTrue(Dart.waitFor(5000) { BillingManager.isVip })
        // expire_time is expected to be the store's expiryTime divided by 1000 with the remainder
        // dropped, so 90061999 gives 90061.
        assertEquals(PlayStore.paid(paid["purchaseToken"] as String).expiryTime() / 1000, lastVipStateSentToDart()["expire_time"])
    }

    @Test
    fun aLevelChangeReplacesTheSubscriptionTheServerNames() {
        configure("user-grade")
        val upgrade = mapOf("skuId" to "vip_yearly", "from" to "test", "grade" to GradeLevel.Upgrade.value)
        // With no running subscription the server names none: the buy fails with -101 and the loading dialog closes.
        assertEquals(mapOf("purchaseCode" to -101), call(BillingManagerConnector.BUY_PRODUCT, upgrade))
        // The loading dialog the buy opened must be closed even though the buy failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val reply = whileStoreIsPaid {
            // vip_weekly is bought first so there is a running subscription for the upgrade to
            // replace.
            buy("vip_weekly")
            call(BillingManagerConnector.BUY_PRODUCT, upgrade) as Map<*, *>
        }
        assertEquals(PurchaseResult.VerifySuccess.value, reply["purchaseCode"])
        // The last VIP report names the new product, so the weekly subscription was replaced.
        assertEquals("vip_yearly", lastVipStateSentToDart()["productId"])
    }

    companion object {
        /** One server for the process: billing builds its server client once, on the first host it gets. */
        val server: BillingServer by lazy { BillingServer.start() }
    }
}
