// Stand-in for the consentmanager SDK's CmpManager (the consent service; the SDK is not served here). It keeps the
// user's answer (enabled purposes and vendors) in SharedPreferences, answers check() from it, opens a plain consent
// layer (a dialog: accept all / reject all) on the activity and passes each answer to the Google consent-mode
// callback. The system property "cmp.consentRegion" (default true) says whether the user is in a region that needs
// consent: there consent is needed until the user answers the layer; elsewhere none is, and all is enabled.
package net.consentmanager.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

class CmpManager private constructor(private var context: Context, private val config: CmpConfig) {
    private var googleAnalyticsCallback: CmpGoogleAnalyticsInterface? = null
    private var errorCallback: ((CmpError, String) -> Unit)? = null

    /** One purpose for each consent-mode type, named after it. */
    val allPurposeList: List<String> = ConsentType.values().map { it.name.lowercase() }
    val allVendorsList: List<String> = listOf("google_analytics_for_firebase", "google_ads")

    val enabledPurposeList: List<String>
        get() = if (inConsentRegion()) saved(PURPOSES) else allPurposeList
    val enabledVendorList: List<String>
        get() = if (inConsentRegion()) saved(VENDORS) else allVendorsList

    fun setGoogleAnalyticsCallback(callback: CmpGoogleAnalyticsInterface) {
        googleAnalyticsCallback = callback
    }

    fun setCallbacks(
        openListener: (() -> Unit)?,
        closeListener: (() -> Unit)?,
        notOpenedListener: (() -> Unit)?,
        errorListener: ((CmpError, String) -> Unit)?,
        buttonClickedListener: ((String) -> Unit)?
    ) {
        errorCallback = errorListener
    }

    /** Answers on the main thread whether the user must still be asked; the answer is always the stored one. */
    fun check(onCheckIsConsentRequired: (Boolean) -> Unit, isCached: Boolean) {
        val required = inConsentRegion() && !preferences().contains(PURPOSES)
        Handler(Looper.getMainLooper()).post { onCheckIsConsentRequired(required) }
    }

    fun openConsentLayer(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            errorCallback?.invoke(CmpError.ConsentLayerError, "The activity for the consent layer is gone")
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(config.appName)
            .setMessage("Purposes: ${allPurposeList.joinToString()}\nVendors: ${allVendorsList.joinToString()}")
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ -> answer(allPurposeList, allVendorsList) }
            .setNegativeButton("Reject all") { _, _ -> answer(emptyList(), emptyList()) }
            .show()
    }

    private fun answer(purposes: List<String>, vendors: List<String>) {
        preferences().edit().putStringSet(PURPOSES, purposes.toSet()).putStringSet(VENDORS, vendors.toSet()).apply()
        googleAnalyticsCallback?.updateGoogleConsent(ConsentType.values().associateWith {
            if (it.name.lowercase() in purposes) ConsentStatus.GRANTED else ConsentStatus.DENIED
        })
    }

    private fun saved(key: String) = preferences().getStringSet(key, emptySet())!!.sorted()

    private fun preferences() = context.getSharedPreferences("cmp_consent", Context.MODE_PRIVATE)

    private fun inConsentRegion() = System.getProperty("cmp.consentRegion", "true").toBoolean()

    companion object {
        private const val PURPOSES = "enabled_purposes"
        private const val VENDORS = "enabled_vendors"
        private var instance: CmpManager? = null

        fun createInstance(application: Application, config: CmpConfig): CmpManager =
            CmpManager(application, config).also { instance = it }

        /** The instance made by createInstance, keeping its state with [context]'s application. */
        fun getInstance(context: Context): CmpManager =
            (instance ?: error("CmpManager.createInstance was not called")).also { it.context = context.applicationContext }
    }
}
