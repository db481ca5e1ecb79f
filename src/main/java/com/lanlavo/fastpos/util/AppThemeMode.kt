/*
 * Maps the stored theme preference string to one of three theme modes, each carrying the Bulgarian
 * label shown to the user.
 */
package com.lanlavo.fastpos.util

import android.content.SharedPreferences

enum class AppThemeMode(val prefValue: String, val label: String) {
    SYSTEM("system", "От устройството"),
    DARK("dark", "Тъмна"),
    LIGHT("light", "Светла");

    companion object {
        const val PREF_APP_THEME_MODE = "app_theme_mode"

        fun fromPrefValue(value: String?): AppThemeMode {
            // Any unknown or missing value, including null, falls back to SYSTEM.
            return entries.firstOrNull { it.prefValue == value } ?: SYSTEM
        }

        fun fromPrefs(prefs: SharedPreferences): AppThemeMode {
            return fromPrefValue(prefs.getString(PREF_APP_THEME_MODE, null))
        }
    }
}
