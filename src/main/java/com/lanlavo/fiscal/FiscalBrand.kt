/*
 * Lists the supported fiscal printer brands; all four are flagged as integration-ready.
 */
package com.lanlavo.fiscal

enum class FiscalBrand(val displayName: String, val integrationReady: Boolean) {
    DATECS("Datecs", true),
    DAISY("Daisy", true),
    ELTRADE("Eltrade", true),
    TREMOL("Tremol", true)
}
