/*
 * Builds the scanner and scale cards of the settings screen, and every change is saved to the
 * device preferences as soon as it is made. ScannersSettingsSection loads the saved scanner list
 * once and seeds a holder per field from it. After each switch or bridge edit, it rewrites the
 * whole list through persistEnabledScanners, while the camera-button chips save on their own.
 * BluetoothScannerTest opens a reader on the chosen address only while its test is on, and hands
 * it back through the effect's disposal. ScaleSettingsSection keeps the scale settings in one
 * holder, saves each change at once, and runs the protocol probe in a coroutine with the weight
 * the user typed. BridgePortFields serves both the bridge scanner and the scale.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.device.BluetoothSppBarcodeReader
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.DevicePreferences.ScannerDeviceEntry
import com.lanlavo.fastpos.util.ScannerPreferences
import kotlinx.coroutines.launch

/**
 * Saves the scanners as one list, one entry per kind with its on/off flag, so several can be on at
 * once; the bridge entry keeps the FastBridge host in its address.
 */
internal fun persistEnabledScanners(
    context: Context,
    enabledBuiltin: MutableState<Boolean>,
    enabledCamera: MutableState<Boolean>,
    enabledBluetooth: MutableState<Boolean>,
    scannerBtAddress: MutableState<String>,
    scannerBtName: MutableState<String>,
    enabledBridge: MutableState<Boolean>,
    scannerBridgeHost: MutableState<String>,
    scannerBridgeCom: MutableState<String>,
    scannerBridgeBaud: MutableState<Int>,
) {
    // All four kinds are written every time, on or off, so switching one off keeps its address,
    // port and rate. Only the Bluetooth entry takes a chosen name, and it falls back to the type
    // label when the name is blank. The bridge host and COM port are trimmed.
    fun label(type: String) = DevicePreferences.scannerTypeLabel(type)
    DevicePreferences.saveScanners(
        context,
        listOf(
            ScannerDeviceEntry("builtin", label("builtin"), "builtin", enabled = enabledBuiltin.value),
            ScannerDeviceEntry("camera", label("camera"), "camera", enabled = enabledCamera.value),
            ScannerDeviceEntry(
                "bluetooth",
                scannerBtName.value.ifBlank { label("bluetooth") },
                "bluetooth",
                address = scannerBtAddress.value,
                enabled = enabledBluetooth.value,
            ),
            ScannerDeviceEntry(
                "bridge",
                label("bridge"),
                "bridge",
                address = scannerBridgeHost.value.trim(),
                bridgeComPort = scannerBridgeCom.value.trim(),
                bridgeBaudRate = scannerBridgeBaud.value,
                enabled = enabledBridge.value,
            ),
        ),
    )
}

/** A switch with its label; the whole row toggles it. */
@Composable
internal fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The row itself is toggleable with the switch role, and the Switch gets a null handler, so a
    // tap anywhere reaches onCheckedChange once.
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Switch(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

@Composable
internal fun ScannersSettingsSection() {
    val context = LocalContext.current
    // Loaded once. Later saves do not reload it, because the holders below carry the live values.
    val saved = remember { DevicePreferences.loadScanners(context) }
    // Types match regardless of case. A kind not saved yet gives null, so it starts off with empty
    // fields.
    fun savedOf(type: String) = saved.firstOrNull { it.type.equals(type, ignoreCase = true) }
    val enabledBuiltin = remember { mutableStateOf(savedOf("builtin")?.enabled == true) }
    val enabledCamera = remember { mutableStateOf(savedOf("camera")?.enabled == true) }
    val enabledBluetooth = remember { mutableStateOf(savedOf("bluetooth")?.enabled == true) }
    val enabledBridge = remember { mutableStateOf(savedOf("bridge")?.enabled == true) }
    val scannerBtName = remember { mutableStateOf(savedOf("bluetooth")?.name.orEmpty()) }
    val scannerBtAddress = remember { mutableStateOf(savedOf("bluetooth")?.address.orEmpty()) }
    val scannerBridgeHost = remember { mutableStateOf(savedOf("bridge")?.address.orEmpty()) }
    val scannerBridgeCom = remember { mutableStateOf(savedOf("bridge")?.bridgeComPort.orEmpty()) }
    // Falls back to 9600 baud when no bridge entry or rate is saved.
    val scannerBridgeBaud = remember { mutableStateOf(savedOf("bridge")?.bridgeBaudRate ?: 9600) }
    var cameraButton by remember { mutableStateOf(ScannerPreferences.getCameraHardwareButton(context)) }
    // Read once and kept, so a device paired later shows only after this section is rebuilt.
    val paired = remember { bondedDevicePairs() }
    // Built once per paired list and given the same holders that the switches and persist use.
    val scannerItem = remember(paired) {
        ScannerItemContent(
            paired, context, scannerBtName, scannerBtAddress, enabledBuiltin, enabledCamera,
            enabledBluetooth, enabledBridge, scannerBridgeHost, scannerBridgeCom, scannerBridgeBaud,
        )
    }
    val persist = {
        persistEnabledScanners(
            context, enabledBuiltin, enabledCamera, enabledBluetooth, scannerBtAddress, scannerBtName,
            enabledBridge, scannerBridgeHost, scannerBridgeCom, scannerBridgeBaud,
        )
    }
    // Each switch sets its own holder before saving, so the save sees the new value alongside the
    // other holders as they stand.
    fun toggle(state: MutableState<Boolean>): (Boolean) -> Unit = {
        state.value = it
        persist()
    }

    SettingsCard("Скенери") {
        Text(
            "Може да са включени няколко скенера едновременно.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        SettingsSwitchRow(DevicePreferences.scannerTypeLabel("builtin"), enabledBuiltin.value, toggle(enabledBuiltin))
        SettingsSwitchRow(DevicePreferences.scannerTypeLabel("camera"), enabledCamera.value, toggle(enabledCamera))
        // The camera-button chips show only while the camera scanner is on. Their choice is stored
        // under its own preference key, not in the scanner list.
        if (enabledCamera.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Бутон за камерата")
                listOf("none" to "Без", "volume_up" to "Сила +", "volume_down" to "Сила −").forEach { (value, label) ->
                    FilterChip(
                        selected = cameraButton == value,
                        onClick = {
                            cameraButton = value
                            AppUserPreferences.putString(context, ScannerPreferences.PREF_CAMERA_HW_BUTTON, value)
                        },
                        label = { Text(label) },
                    )
                }
            }
        }
        SettingsSwitchRow(DevicePreferences.scannerTypeLabel("bluetooth"), enabledBluetooth.value, toggle(enabledBluetooth))
        if (enabledBluetooth.value) {
            // The list is told whether nothing is paired, and its items are keyed by each pair's
            // second value.
            PairedDevicesList(paired.isEmpty()) {
                items(
                    count = paired.size,
                    key = ScannerItemKeyLookup({ it.second }, paired),
                    contentType = ScannerItemTypeLookup(ScannerItemsNoContentType, paired),
                ) { index -> scannerItem(this, index) }
            }
            // The test uses the address the holder has now, and a new address restarts it through
            // the effect's key.
            BluetoothScannerTest(scannerBtAddress.value)
        }
        SettingsSwitchRow(DevicePreferences.scannerTypeLabel("bridge"), enabledBridge.value, toggle(enabledBridge))
        if (enabledBridge.value) {
            // Each edit sets all three bridge holders and then saves the whole scanner list.
            BridgePortFields(
                host = scannerBridgeHost.value,
                comPort = scannerBridgeCom.value,
                baud = scannerBridgeBaud.value,
                onChange = { host, com, baud ->
                    scannerBridgeHost.value = host
                    scannerBridgeCom.value = com
                    scannerBridgeBaud.value = baud
                    persist()
                },
            )
        }
    }
}

/** Reads the chosen Bluetooth scanner while the test is on and shows what it sent. */
@Composable
private fun BluetoothScannerTest(address: String) {
    val context = LocalContext.current
    var testing by remember { mutableStateOf(false) }
    var lastRead by remember { mutableStateOf("") }
    // Keyed on testing and address, so turning the test off or changing the address disposes the
    // old result before the effect runs again.
    DisposableEffect(testing, address) {
        if (testing && address.isNotBlank()) {
            // The reader is given the application context, not the screen's.
            val btReader = BluetoothSppBarcodeReader(context.applicationContext)
            // A read barcode and an error message both land in the same line of text, and the
            // newer one replaces the older.
            btReader.start(address, onBarcode = { lastRead = "Прочетено: $it" }, onError = { lastRead = it })
            BluetoothReaderDisposable(btReader)
        } else {
            EmptyDisposable()
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button is disabled while no address is set. Even with testing on, a blank address
        // makes the effect start nothing.
        OutlinedButton(onClick = { testing = !testing }, enabled = address.isNotBlank()) {
            Text(if (testing) "Спри теста" else "Тест на скенера")
        }
        if (testing) Text(lastRead.ifEmpty { "Сканирайте баркод…" })
    }
}

/** FastBridge host, COM port and baud rate, as the scanner and the scale over the bridge take them. */
@Composable
private fun BridgePortFields(host: String, comPort: String, baud: Int, onChange: (String, String, Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The host is trimmed on every keystroke, so spaces cannot be typed into it.
        OutlinedTextField(
            value = host,
            onValueChange = { onChange(it.trim(), comPort, baud) },
            label = { Text("FastBridge адрес (хост:порт)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.weight(2f),
        )
        // The COM port is trimmed and upper-cased as it is typed, so "com3 " becomes "COM3".
        OutlinedTextField(
            value = comPort,
            onValueChange = { onChange(host, it.trim().uppercase(), baud) },
            label = { Text("COM порт") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // Non-digits are dropped, and an edit that leaves no digits or too many for an Int is
        // ignored, so the field can never be emptied. For example, "96a00" gives 9600.
        OutlinedTextField(
            value = baud.toString(),
            onValueChange = { v -> v.filter(Char::isDigit).toIntOrNull()?.let { onChange(host, comPort, it) } },
            label = { Text("Скорост (baud)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
        )
    }
    Text(
        DevicePreferences.bridgeUsbHint(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The scale on a FastBridge COM port: its port, and the probe that finds its protocol. */
@Composable
internal fun ScaleSettingsSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The single copy of the scale settings on this screen, and it is also passed to
    // runScaleProbe.
    val scaleConfig = remember { mutableStateOf(DevicePreferences.loadScale(context)) }
    val scaleProbing = remember { mutableStateOf(false) }
    val scaleProbeOk = remember { mutableStateOf(false) }
    val scaleProbeMessage = remember { mutableStateOf("") }
    var expected by remember { mutableStateOf("") }
    val cfg = scaleConfig.value

    // Sets the holder and saves at once. Every edit copies from the cfg read in this composition.
    fun update(config: DevicePreferences.ScaleDeviceConfig) {
        scaleConfig.value = config
        DevicePreferences.saveScale(context, config)
    }

    SettingsCard("Везна") {
        // Turning the switch on also selects the bridge connection, and turning it off selects
        // none.
        SettingsSwitchRow("Везна през FastBridge", cfg.enabled) { on ->
            update(
                cfg.copy(
                    enabled = on,
                    connectionType = if (on) DevicePreferences.SCALE_CONN_BRIDGE else DevicePreferences.SCALE_CONN_NONE,
                ),
            )
        }
        // The protocol line appears only once a label is stored.
        if (cfg.protocolLabel.isNotBlank()) Text("Протокол: ${cfg.protocolLabel}")
        BridgePortFields(cfg.bridgeHost, cfg.bridgeComPort, cfg.baudRate) { host, com, baud ->
            update(cfg.copy(bridgeHost = host, bridgeComPort = com, baudRate = baud))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only digits, dots and commas are kept, and a comma is read as the decimal point when
            // the probe starts.
            OutlinedTextField(
                value = expected,
                onValueChange = { v -> expected = v.filter { it.isDigit() || it == '.' || it == ',' } },
                label = { Text("Тегло върху везната (kg)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
            // Probing is set and the old message cleared before the coroutine starts, so the
            // button stays disabled until scaleProbing turns false again.
            Button(
                onClick = {
                    scaleProbing.value = true
                    scaleProbeMessage.value = ""
                    scope.launch {
                        // An empty or unreadable weight goes to the probe as 0.0. For example,
                        // "1,25" goes as 1.25, while "1.2.3" goes as 0.0.
                        runScaleProbe(
                            context,
                            expected.replace(',', '.').toDoubleOrNull() ?: 0.0,
                            scaleConfig,
                            scaleProbing,
                            scaleProbeOk,
                            scaleProbeMessage,
                        )
                    }
                },
                enabled = !scaleProbing.value,
            ) { Text(if (scaleProbing.value) "Проверка…" else "Разпознай протокола") }
        }
        // Shows the probe's message, marked by whether the probe succeeded.
        SettingsResultText(scaleProbeMessage.value, scaleProbeOk.value)
    }
}
