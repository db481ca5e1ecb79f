/*
 * Starts one barcode reader for each enabled Bluetooth or bridge scanner read from device
 * preferences, but only while enabled. Each reader sends its scans and errors to the given
 * callbacks. All readers are stopped when the effect leaves or its keys change.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.lanlavo.fastpos.device.BluetoothSppBarcodeReader
import com.lanlavo.fastpos.device.BridgeComBarcodeReader
import com.lanlavo.fastpos.util.DevicePreferences

@Composable
fun MultiScannerBarcodeEffects(
    enabled: Boolean,
    refreshKey: Int = 0,
    onBarcode: (String) -> Unit,
    onBluetoothError: ((String) -> Unit)? = null,
    onBridgeError: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // Preferences are re-read only when refreshKey changes, so edits to scanner settings are
    // otherwise not picked up here.
    val scanners = remember(refreshKey) { DevicePreferences.enabledScanners(context) }
    val bluetooth = remember(scanners) {
        scanners.filter { it.type == "bluetooth" && it.address.isNotBlank() }
    }
    // Bridge entries need both an address and a COM port, and entries missing either are skipped
    // without notice.
    val bridge = remember(scanners) {
        scanners.filter {
            it.type == "bridge" &&
                it.address.isNotBlank() &&
                it.bridgeComPort.isNotBlank()
        }
    }
    // A change to enabled or to either list first disposes the previous readers, and only then
    // starts the new ones.
    DisposableEffect(enabled, bluetooth, bridge) {
        val btReaders = mutableListOf<BluetoothSppBarcodeReader>()
        val bridgeReaders = mutableListOf<BridgeComBarcodeReader>()
        // When disabled, both reader lists stay empty, so onDispose has nothing to stop.
        if (enabled) {
            bluetooth.forEach { scanner ->
                BluetoothSppBarcodeReader(context.applicationContext).also { reader ->
                    btReaders.add(reader)
                    reader.start(scanner.address, onBarcode, onBluetoothError)
                }
            }
            bridge.forEach { scanner ->
                BridgeComBarcodeReader().also { reader ->
                    bridgeReaders.add(reader)
                    reader.start(
                        scanner.address,
                        scanner.bridgeComPort,
                        scanner.bridgeBaudRate,
                        onBarcode,
                        onBridgeError
                    )
                }
            }
        }
        onDispose {
            btReaders.forEach { it.stop() }
            bridgeReaders.forEach { it.stop() }
        }
    }
}
