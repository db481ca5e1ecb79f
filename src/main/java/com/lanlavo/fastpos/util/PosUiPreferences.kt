/*
 * Reads and writes the POS UI variant string in user preferences, falling back to "classic" when
 * nothing is stored.
 */
package com.lanlavo.fastpos.util

import android.content.Context

/**
 * POS görünüş variantının seçimi: "classic" və ya "retail".
 */
object PosUiPreferences {
    const val PREF_POS_UI_VARIANT = "pos_ui_variant"
    const val VARIANT_CLASSIC = "classic"
    const val VARIANT_RETAIL = "retail"

    fun currentVariant(context: Context): String =
        AppUserPreferences.prefs(context).getString(PREF_POS_UI_VARIANT, VARIANT_CLASSIC) ?: VARIANT_CLASSIC

    /**
     * The value is stored unchecked, so currentVariant can return strings other than the two
     * constants.
     */
    fun setVariant(context: Context, variant: String) {
        AppUserPreferences.putString(context, PREF_POS_UI_VARIANT, variant)
    }
}
