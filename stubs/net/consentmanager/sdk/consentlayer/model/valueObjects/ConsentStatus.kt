// Stand-in for the consentmanager SDK's consent-mode statuses (the SDK is not served here).
package net.consentmanager.sdk.consentlayer.model.valueObjects

enum class ConsentStatus { GRANTED, DENIED }
