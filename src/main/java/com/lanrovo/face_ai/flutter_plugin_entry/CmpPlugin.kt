/*
 * Answers Flutter method-channel calls that drive a consent-management SDK, and passes the
 * resulting consent choices on to Firebase Analytics. On the first call in the process,
 * onMethodCall configures and creates the SDK instance. It also registers this object as the SDK's
 * Google Analytics callback, adds an error callback, and marks ConsentState so later calls skip
 * setup. Consent reaches Firebase through updateGoogleConsent, either from the SDK or from
 * grantGoogleConsent, which passes a map granting all four types.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

class CmpPlugin(private val activity: Activity) :
    MethodChannel.MethodCallHandler, CmpGoogleAnalyticsInterface {
    /**
     * Read from the held activity on each access rather than cached.
     */
    private val application: Application
        get() = activity.getApplication()

    /**
     * 记录 CMP 是否已初始化
     */
    object ConsentState {
        // A nested object, so there is one flag per process, shared by every CmpPlugin instance;
        // it starts false and only onMethodCall sets it to true.
        private var initialized = false
        fun isInitialized(): Boolean {
            return initialized
        }

        fun setInitialized(initialized: Boolean) {
            ConsentState.initialized = initialized
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // 首次调用时初始化 CMP
        if (!ConsentState.isInitialized()) {
            // These values are written to the shared CmpConfig object, which is then passed whole
            // to createInstance, so they must be set before that call.
            CmpConfig.id = "YOUR_CMP_ID"
            CmpConfig.domain = "delivery.consentmanager.net"
            CmpConfig.appName = "Morphme"

            val cmp = CmpManager.createInstance(
                application,
                CmpConfig
            )

            // Registering this object means consent updates from the SDK arrive in
            // updateGoogleConsent.
            cmp.setGoogleAnalyticsCallback(this)
            // Only the error callback, which takes a CmpError and a message, is supplied; the
            // other positions are null. On an error it logs, records a CMP_ERROR_CALLBACK Firebase
            // event carrying the message, and then grants every Google consent type through the
            // outer class.
            cmp.setCallbacks(null, null, null, { cmpError: CmpError, errorMessage: String ->
                Log.e(
                    "CMPPlugin",
                    "CMP error: $cmpError, $errorMessage"
                )
                val params = Bundle().apply {
                    putString("message", errorMessage)
                }
                FirebaseAnalytics.getInstance(application)
                    .logEvent("CMP_ERROR_CALLBACK", params)
                // Just performs the consent
                this@CmpPlugin.grantGoogleConsent()
            }, null)

            // Set only after setup finishes; if createInstance or a callback registration throws,
            // the flag stays false and the next call runs setup again.
            ConsentState.setInitialized(true)
        }



        // Only the two listed method names are handled; any other name gets notImplemented, though
        // the first such call still runs setup.
        when (call.method) {
            // check consent, show the CMP layer if required
            "cmpStartInvoke" -> {
                // check reports through the lambda whether consent is required; the layer is
                // opened in a coroutine on Dispatchers.Main so it is shown on the main thread
                // whatever thread the callback runs on.
                CmpManager.getInstance(activity.applicationContext).check({ consentRequired ->
                    if (consentRequired) {
                        // Consent is required, present the CMP layer to the user.
                        GlobalScope.launch(Dispatchers.Main) {
                            CmpManager.getInstance(application).openConsentLayer(activity)
                        }
                    } else {
                        // When no consent is required, only the list sizes are compared, not their
                        // contents. With 5 of 5 purposes and 12 of 12 vendors enabled, both sizes
                        // match and all Google consent is granted. With 4 of 5 purposes, only a
                        // log line is written and Firebase consent is left unchanged.
                        val enablePurposeList =
                            CmpManager.getInstance(activity.applicationContext).enabledPurposeList
                        val allPurposeList =
                            CmpManager.getInstance(activity.applicationContext).allPurposeList
                        val enableVendorsList =
                            CmpManager.getInstance(activity.applicationContext).enabledVendorList
                        val allVendorsList =
                            CmpManager.getInstance(activity.applicationContext).allVendorsList
                        Log.i(
                            "CMPPlugin",
                            "checkIsEuCustomer, enablePurposeList: $enablePurposeList , allPurposeList: $allPurposeList , " +
                                    "enableVendorsList: $enableVendorsList , allVendorsList: $allVendorsList"
                        )
                        /*
                        比对两个集合大小，目的和供应商均已全部同意时视为非EU用户
                         */
                        if(enablePurposeList.size == allPurposeList.size && enableVendorsList.size == allVendorsList.size){
                            Log.i("CMPPlugin", "Not EU customer, set google consent granted")
                            grantGoogleConsent()
                        } else {
                            // Consent is not required, proceed with application logic.
                            Log.i("CMPPlugin", "Consent is not required, proceed with application logic")
                        }
                    }
                }, true)
                // The reply is sent right after check is called and is the same fixed string
                // whatever the consent outcome, so Dart learns nothing about the decision from it.
                result.success("CMP request show")
            }

            // close cmp view (manual)
            "cmpManualClose" -> {
                // Just performs the consent
                this@CmpPlugin.grantGoogleConsent()
                // A manual close grants every Google consent type before replying.
                result.success("CMP manual close")
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    // cmp SDK callback to gtag
    override fun updateGoogleConsent(consentMap: Map<ConsentType, ConsentStatus>) {
        // Called both by the SDK callback and by grantGoogleConsent.
        Log.i("CMPPlugin", "updateGoogleConsent origin: $consentMap")
        // transform consent to Firebase consent
        val mappedConsents = consentMap.mapKeys { (key, _) ->
            when (key) {
                ConsentType.ANALYTICS_STORAGE -> FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE
                ConsentType.AD_STORAGE -> FirebaseAnalytics.ConsentType.AD_STORAGE
                ConsentType.AD_USER_DATA -> FirebaseAnalytics.ConsentType.AD_USER_DATA
                ConsentType.AD_PERSONALIZATION -> FirebaseAnalytics.ConsentType.AD_PERSONALIZATION
            }
        }.mapValues { (_, value) ->
            when (value) {
                ConsentStatus.GRANTED -> FirebaseAnalytics.ConsentStatus.GRANTED
                ConsentStatus.DENIED -> FirebaseAnalytics.ConsentStatus.DENIED
            }
        }
        Log.i(
            "CMPPlugin",
            "updateGoogleConsent ANALYTICS_STORAGE: ${FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE}"
        )
        Log.i(
            "CMPPlugin",
            "updateGoogleConsent ANALYTICS_STORAGE: ${FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE.name}"
        )
        Log.i("CMPPlugin", "updateGoogleConsent set to: $mappedConsents")

        // setConsent receives only the types present in the map.
        FirebaseAnalytics.getInstance(application).setConsent(mappedConsents)
    }


    private fun grantGoogleConsent() {
        Log.i("CMPPlugin", "setGoogleConsentGranted manual")
        // Routing the all-granted map through updateGoogleConsent gives manual grants the same
        // translation path as SDK updates.
        val allGoogleConsentsGranted = mapOf(
            ConsentType.ANALYTICS_STORAGE to ConsentStatus.GRANTED,
            ConsentType.AD_STORAGE to ConsentStatus.GRANTED,
            ConsentType.AD_USER_DATA to ConsentStatus.GRANTED,
            ConsentType.AD_PERSONALIZATION to ConsentStatus.GRANTED
        )
        updateGoogleConsent(allGoogleConsentsGranted)
    }
}
