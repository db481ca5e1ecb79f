/*
 * Runs a code-page calibration print on the IO dispatcher, limited to 45 seconds, then writes the
 * outcome into shared Compose state. A timeout and a print failure both end in the same fields as
 * a success: busy cleared, result flag and message set. Only on success does it seed the pending
 * mark with the first profile code page's calibrate mark and open the code-page pick dialog.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.SettingsDiagnostics
import com.lanlavo.fiscal.ThermalEscPosProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class PrinterSetupAction(
    private val context: Context,
    private val entry: DevicePreferences.ThermalPrinterEntry,
    private val printerSetupBusy: MutableState<Boolean>,
    private val printerSetupOk: MutableState<Boolean>,
    private val printerSetupMessage: MutableState<String>,
    private val pendingCodePageMark: MutableState<String>,
    private val showCodePagePickDialog: MutableState<Boolean>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A timed-out calibration print is reported as a failed setup result.
        val r = withContext(Dispatchers.IO) {
            // 45_000 is in milliseconds; on expiry withTimeoutOrNull yields null, which the elvis
            // branch replaces.
            withTimeoutOrNull(45_000) {
                SettingsDiagnostics.printCodePageCalibration(context, entry.type, entry.address)
            } ?: SettingsDiagnostics.PrinterSetupResult(
                false,
                "Таймаут при печат на теста за кирилица.",
            )
        }
        // Busy is cleared for success, failure and timeout alike.
        printerSetupBusy.value = false
        printerSetupOk.value = r.ok
        printerSetupMessage.value = r.message
        if (r.ok) {
            // The user's choice starts from the first listed code page.
            pendingCodePageMark.value = ThermalEscPosProfile.codePages.first().calibrateMark
            showCodePagePickDialog.value = true
        }
    }
}
