/*
 * Gives the Upgrade and Downgrade levels integer values 1 and 2.
 */
package io.flutter.plugins.inapppurchase

enum class GradeLevel(val value: Int) {
    Upgrade(1),
    Downgrade(2)
}
