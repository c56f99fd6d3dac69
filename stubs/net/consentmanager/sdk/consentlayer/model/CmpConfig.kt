// Stand-in for the consentmanager SDK's CmpConfig (the SDK is not served here): the CMP's code id, domain and app name.
package net.consentmanager.sdk.consentlayer.model

object CmpConfig {
    var id: String = ""
    var domain: String = ""
    var appName: String = ""
}
