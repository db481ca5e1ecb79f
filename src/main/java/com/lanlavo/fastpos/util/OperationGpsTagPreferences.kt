/*
 * Reads and writes the GPS tagging switch through AppUserPreferences; it stays off until set.
 */
package com.lanlavo.fastpos.util

import android.content.Context

/** Дали към операциите се добавя GPS етикет с местоположението. */
object OperationGpsTagPreferences {

    const val PREF_ENABLED = "operation_gps_tag_enabled"

    fun isEnabled(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(PREF_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, PREF_ENABLED, enabled)
    }
}
