/*
 * Keeps a one-shot flag in the app_settings preferences. Marking sets it to true, and consuming
 * returns it and removes it, so one mark gives true to only the first consume call.
 */
package com.lanlavo.fastpos.offline

import android.content.Context

object OfflineSyncUpdatePrefs {

    private const val PREF_OFFER_FULL_SYNC_AFTER_UPDATE = "offer_full_sync_after_app_update"

    fun markOfferFullSyncAfterUpdate(context: Context) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_OFFER_FULL_SYNC_AFTER_UPDATE, true)
            .apply()
    }

    fun consumeOfferFullSyncAfterUpdate(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val value = prefs.getBoolean(PREF_OFFER_FULL_SYNC_AFTER_UPDATE, false)
        if (value) prefs.edit().remove(PREF_OFFER_FULL_SYNC_AFTER_UPDATE).apply()
        return value
    }
}
