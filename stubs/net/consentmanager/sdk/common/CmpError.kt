// Stand-in for the consentmanager SDK's CmpError (the SDK is not served here): what kind of failure the error callback reports.
package net.consentmanager.sdk.common

enum class CmpError { ConsentLayerError }
