/*
 * Gives one place to open the app's own preferences file and copies chosen values out of the older
 * app_settings file. ensureOnAppStart should run before other code reads prefs, since the migrated
 * keys only appear after it.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Единно потребителско „хранилище“ за SharedPreferences.
 * Реален файл на устройството: `FastPOS_user_settings.xml` в данните на приложението.
 *
 * При първо стартиране се копират известни ключове от исторически `app_settings` (еднократно).
 */
object AppUserPreferences {

    const val PREFS_NAME = "FastPOS_user_settings"

    /**
     * Marker stored in the new file; once it is true, migration is skipped on every later start.
     */
    private const val KEY_MIGRATED_FROM_APP_SETTINGS = "migrated_from_app_settings_v1"

    /**
     * Keys copied by exact name; values whose type is not Boolean, String, Int, Long or Float are
     * skipped.
     */
    private val EXACT_KEYS_TO_MIGRATE = listOf(
        "scanner_input_mode",
        "scanner_bt_address",
        "scanner_bt_name",
        "scanner_default_qty_one",
        "item_picker_search_filter_locked",
        "operation_gps_tag_enabled",
        "app_theme_mode",
        "print_order_enabled",
        "default_printer_id",
        "saved_printers_json",
        "fiscal_device_config_json",
        "op_auto_qty_one_legacy_migrated",
    )

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun ensureOnAppStart(context: Context) {
        migrateFromAppSettingsIfNeeded(context)
    }

    fun legacyAppSettings(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun migrateFromAppSettingsIfNeeded(context: Context) {
        val userPrefs = prefs(context)
        if (userPrefs.getBoolean(KEY_MIGRATED_FROM_APP_SETTINGS, false)) return
        val legacy = legacyAppSettings(context)
        val ed = userPrefs.edit()
        for (key in EXACT_KEYS_TO_MIGRATE) {
            if (!legacy.contains(key)) continue
            val v = legacy.all[key] ?: continue
            // A copied value replaces whatever the new file already holds under the same key.
            when (v) {
                is Boolean -> ed.putBoolean(key, v)
                is String -> ed.putString(key, v)
                is Int -> ed.putInt(key, v)
                is Long -> ed.putLong(key, v)
                is Float -> ed.putFloat(key, v)
                else -> { }
            }
        }
        // Draft entries are copied by prefix, but only Boolean and String values; for example, a
        // String under op_mi_draft_7 is copied, while an Int under the same key is not.
        for ((key, value) in legacy.all) {
            if (!key.startsWith("op_mi_draft_")) continue
            when (value) {
                is Boolean -> ed.putBoolean(key, value)
                is String -> ed.putString(key, value)
                else -> { }
            }
        }
        // This prefix also matches op_auto_qty_one_legacy_migrated from the exact list, so that
        // key may be written twice with the same value.
        for ((key, value) in legacy.all) {
            if (!key.startsWith("op_auto_qty_one_")) continue
            when (value) {
                is Boolean -> ed.putBoolean(key, value)
                is String -> ed.putString(key, value)
                else -> { }
            }
        }
        // The marker goes into the same edit as the copied values, so the one commit writes both.
        ed.putBoolean(KEY_MIGRATED_FROM_APP_SETTINGS, true)
        ed.commit()
    }

    /** Синхронен запис (commit). */
    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).commit()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).commit()
    }
}
