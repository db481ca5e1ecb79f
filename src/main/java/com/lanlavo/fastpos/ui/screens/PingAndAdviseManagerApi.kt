/*
 * Pings the manager API using the current IP and port state. If the server answered at all, it
 * appends catalog and device advice and may apply a suggested database name. The returned text
 * keeps the status markers that runApiTest checks.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.util.SettingsDiagnostics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pingAndAdviseManagerApi(
    context: Context,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>
): String {
    val ipForApi = managerIp.value
    val portForApi = managerPort.value
    val base = SettingsDiagnostics.pingManagerApi(ipForApi, portForApi, context)
    // The status is known only from marker substrings in the ping text.
    val isStrongOk = base.contains("Връзката е ОК")
    val isPartial = base.contains("Сървърът отговаря")
    // Catalog/device advice only makes sense once the server has answered.
    if (!isStrongOk && !isPartial) return base

    // The state is read again here, so an edit made during the ping is used for the catalog check.
    val ipForCatalogCheck = managerIp.value
    val portForCatalogCheck = managerPort.value
    val (message, nameToApply) = SettingsDiagnostics.appendCatalogDeviceAdvice(
        context, base, ipForCatalogCheck, portForCatalogCheck
    )
    // A null or blank suggestion leaves the stored database name unchanged.
    if (!nameToApply.isNullOrBlank()) {
        // Compose state is written on Main because runApiTest calls this on Dispatchers.IO.
        withContext(Dispatchers.Main) {
            applyManagerDatabaseName(managerDatabaseName, nameToApply)
        }
    }
    return message
}
