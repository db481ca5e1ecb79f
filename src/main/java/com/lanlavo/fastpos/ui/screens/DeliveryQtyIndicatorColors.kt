/*
 * Bundles four colors into one immutable value with structural equality.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.ui.graphics.Color

internal data class DeliveryQtyIndicatorColors(
    val match: Color,
    val warning: Color,
    val moderate: Color,
    val severe: Color
)
