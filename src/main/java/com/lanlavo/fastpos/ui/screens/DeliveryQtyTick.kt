/*
 * Five indicator states; only None has no field in DeliveryQtyIndicatorColors.
 */
package com.lanlavo.fastpos.ui.screens

enum class DeliveryQtyTick {
    None,
    Match,
    Warning,
    Moderate,
    Severe
}
