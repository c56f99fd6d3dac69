/*
 * Purchase verification outcomes, each carrying a fixed negative integer code.
 */
package io.flutter.plugins.inapppurchase

enum class PurchaseResult(val value: Int){
    None(-200),
    VerifySuccess(-201),
    VerifyFailed(-202);
}
