/*
 * Stores the online/offline choice as a string in the app_settings preferences. get trims and
 * lowercases what it reads and defaults to online.
 */
package com.lanlavo.fastpos.util

import android.content.Context

/**
 * وضع أونلاين/أوفلاين محفوظ في SharedPreferences.
 */
object OfflineConnectionMode {

    const val PREF_CONNECTION_MODE = "fastpos_connection_mode"

    const val MODE_ONLINE = "online"
    const val MODE_OFFLINE = "offline"

    fun get(context: Context): String {
        return context.getSharedPreferences(
            "app_settings",
            Context.MODE_PRIVATE
        ).getString(PREF_CONNECTION_MODE, MODE_ONLINE)?.trim()?.lowercase() ?: MODE_ONLINE
    }

    fun set(context: Context, mode: String) {
        // Only the two constants are ever written, e.g. " Offline " is saved as offline and "foo"
        // as online.
        val v = if (mode.trim().equals(MODE_OFFLINE, ignoreCase = true)) MODE_OFFLINE else MODE_ONLINE
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_CONNECTION_MODE, v)
            .apply()
    }

    /** أوفلاين فقط عندما يختار المستخدم ذلك صراحة. */
    fun isExplicitOffline(context: Context): Boolean = get(context) == MODE_OFFLINE
}
