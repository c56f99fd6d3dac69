/*
 * Restore outcomes as integer codes, with None at -1 and Success at 0.
 */
package io.flutter.plugins.inapppurchase

enum class RestoreResult(val value: Int) {
    None(-1),
    Success(0),
    Failed(1),
    NoPurchased(2),
}
