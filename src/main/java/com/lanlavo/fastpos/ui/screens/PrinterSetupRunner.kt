/*
 * Runs a Datecs protocol check for the selected thermal printer on an IO thread and reports the
 * outcome through three Compose states. On success it rewrites that printer's entry in the shared
 * list with the Datecs protocol and code page, then persists the whole list. The busy flag is
 * cleared only after the check and any save have finished.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanlavo.fastpos.util.DevicePreferences.ThermalPrinterEntry
import com.lanlavo.fastpos.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Проверка и авто-detect на Datecs протокола (IO частта). */
internal suspend fun runPrinterSetup(
    thermalPrinters: SnapshotStateList<ThermalPrinterEntry>,
    context: Context,
    sel: ThermalPrinterEntry,
    printerSetupBusy: MutableState<Boolean>,
    printerSetupOk: MutableState<Boolean>,
    printerSetupMessage: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        // The 18000 ms cap turns a hung check into a failed result with a timeout message, so the
        // busy flag still gets cleared.
        withTimeoutOrNull(18000L) {
            SettingsDiagnostics.verifyDatecsProtocolMode(context, sel.type, sel.address)
        } ?: SettingsDiagnostics.PrinterSetupResult(false, "Таймаут при Datecs проверка.")
    }
    if (result.ok) {
        val idx = thermalPrinters.indexOfFirst { it.id == sel.id }
        // If the entry left the list during the check, idx is -1 and nothing is changed or saved,
        // but the result is still shown.
        if (idx >= 0) {
            thermalPrinters[idx] = thermalPrinters[idx].copy(
                escPosProtocol = "DATECS",
                escPosCodePage = "CP1251_DATECS",
            )
            persistThermal(context, thermalPrinters)
        }
    }
    printerSetupBusy.value = false
    printerSetupOk.value = result.ok
    printerSetupMessage.value = result.message
}
