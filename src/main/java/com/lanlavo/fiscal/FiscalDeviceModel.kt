/*
 * Describes one catalog entry for a fiscal printer model of a brand.
 */
package com.lanlavo.fiscal

data class FiscalDeviceModel(
    val id: String,
    val brand: FiscalBrand,
    val displayName: String,
    val datecsDeviceGroup: String? = null,
)
