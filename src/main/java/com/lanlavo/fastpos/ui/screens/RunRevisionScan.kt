/*
 * Waits 400 ms, passes a pending camera barcode to the current revision scan callback, then clears
 * the barcode and, 250 ms later, re-enables autofocus.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun runRevisionScan(
    revisionScanLatest: State<(String) -> Unit>,
    pendingCameraBarcode: MutableState<String?>,
    posScanSuspendAutoFocus: MutableState<Boolean>
) {
    val raw = readPendingCameraBarcode(pendingCameraBarcode)
    // Null means there is nothing to scan, and the autofocus flag stays as it is.
    if (raw == null) return
    delay(400)
    try {
        revisionScanLatest.value.invoke(raw)
    } finally {
        writePendingCameraBarcode(pendingCameraBarcode, null)
        delay(250)
        setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, false)
    }
}
