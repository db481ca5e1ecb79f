/*
 * Runs the diagnostic build-and-share step and then publishes its outcome to Compose state.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.util.DiagnosticExport

internal suspend fun runDiagnosticExport(
    activity: ComponentActivity,
    diagnosticExporting: MutableState<Boolean>,
    diagnosticExportError: MutableState<String?>
) {
    val result = DiagnosticExport.buildAndShare(activity)
    // The busy flag is cleared on success and failure alike.
    diagnosticExporting.value = false
    // This is null on success and also when the exception has no message, so the error is then
    // cleared.
    val msg = result.exceptionOrNull()?.message
    diagnosticExportError.value = msg
}
