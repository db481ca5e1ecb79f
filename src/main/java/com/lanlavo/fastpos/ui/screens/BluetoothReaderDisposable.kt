/*
 * Compose effect cleanup that stops the Bluetooth SPP barcode reader when the effect leaves
 * composition.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanlavo.fastpos.device.BluetoothSppBarcodeReader

internal class BluetoothReaderDisposable(private val btReader: BluetoothSppBarcodeReader) : DisposableEffectResult {
    override fun dispose() {
        btReader.stop()
    }
}
