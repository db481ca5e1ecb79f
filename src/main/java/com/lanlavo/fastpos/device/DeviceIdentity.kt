/*
 * Reads the Android secure ID and stores it in the app_settings preferences as both the install ID
 * and the device ID, and builds a readable device model label from Build fields.
 */
package com.lanlavo.fastpos.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale

private const val PREFS_NAME = "app_settings"
private const val KEY_INSTALL_ID = "install_id"
private const val KEY_DEVICE_ID = "device_id"

object DeviceIdentity {
    /** Постоянен ID за устройството; празен низ, ако не е наличен. */
    fun getAndroidId(context: Context): String {
        val raw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()
        if (raw.isBlank()) return ""
        // This fixed value is treated as unavailable, the same as a blank ID.
        if (raw.equals("9774d56d682e549c", ignoreCase = true)) return ""
        return raw.lowercase(Locale.US)
    }

    fun getOrCreateInstallId(context: Context): String {
        val stableId = getAndroidId(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Nothing is generated here: with no usable ID the method returns an empty string and
        // writes no preferences.
        if (stableId.isNotBlank()) {
            prefs.edit()
                .putString(KEY_INSTALL_ID, stableId)
                .putString(KEY_DEVICE_ID, stableId)
                .apply()
        }
        return stableId
    }

    fun getOrCreateDeviceId(context: Context): String = getOrCreateInstallId(context)

    fun getDeviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        if (manufacturer.isEmpty() && model.isEmpty()) return "Android устройство"
        // An empty manufacturer also matches, so the model alone is returned. With manufacturer
        // "Google" and model "Pixel 7" the result is "Google Pixel 7".
        if (model.startsWith(manufacturer, ignoreCase = true)) return model
        return listOf(manufacturer, model)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }
}
