/*
 * Runs a connection test for the chosen thermal printer and returns its text result: BLUETOOTH
 * entries go through a time-limited Bluetooth test, and all other types go through the LAN test.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.SettingsDiagnostics

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun printerTestMessage(
    context: Context,
    sel: DevicePreferences.ThermalPrinterEntry
): String {
    // Any type other than exactly "BLUETOOTH" takes the LAN path.
    if (sel.type != "BLUETOOTH") {
        return SettingsDiagnostics.testLanPrinter(sel.address, sel.name)
    }
    // 18_000 ms is 18 seconds; on timeout withTimeoutOrNull yields null, so the fixed timeout
    // message is returned.
    return withTimeoutOrNull(18_000) {
        SettingsDiagnostics.testBluetoothPrinter(
            context,
            sel.address,
            sel.resolvedProtocol(),
            sel.resolvedCodePage(),
            sel.name
        )
    } ?: "Таймаут при Bluetooth тест."
}
