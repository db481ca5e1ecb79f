/*
 * Checks on the IO dispatcher whether the manager saved in "app_settings" answers a ping, and
 * returns true only if the reply contains either success phrase.
 */
package com.lanlavo.fastpos.util

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Вика само [SettingsDiagnostics.pingManagerApi] и търси в отговора признак за успешна връзка.
 */
suspend fun SettingsDiagnostics.isConfiguredManagerReachable(context: Context): Boolean = withContext(Dispatchers.IO) {
    val p = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val ip = p.getString("manager_ip", "")?.trim().orEmpty()
    if (ip.isEmpty()) return@withContext false
    // A missing, empty or blank port, such as "  ", falls back to "18701".
    val port = p.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
    val result = SettingsDiagnostics.pingManagerApi(ip, port, context)
    result.contains("Връзката е ОК") || result.contains("Сървърът отговаря")
}
