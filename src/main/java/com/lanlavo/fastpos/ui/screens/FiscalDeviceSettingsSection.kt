/*
 * Edits and saves the fiscal device configuration inside a settings card. The saved config is
 * loaded once and seeds a separate draft for each field. On save, a FiscalDeviceConfig is built
 * from the drafts, passed through FiscalBridgeDefaults.applyEltradeBrandDefaults and written with
 * FiscalDevicePreferences, then reloaded to refresh the summary and the completeness notice. The
 * chosen brand drives the model list and whether the paper width row appears, and the
 * communication type picks which address editor is shown. Removing writes null but leaves the
 * drafts on screen, so saving again restores a config.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalBridgeDefaults
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceCatalog
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalPrintColumnsPolicy

/**
 * The fiscal device's part of the settings' devices tab: brand and model from the catalog, the
 * connection (LAN address, a paired Bluetooth device, or the serial bridge's host, COM port and
 * baud), the paper width. Saved through [FiscalDevicePreferences], where FiscalDeviceViewModel and
 * the home screen's fiscal tile read it; removing it hides the tile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FiscalDeviceSettingsSection() {
    // The context is used for every FiscalDevicePreferences load and save.
    val context = LocalContext.current
    // saved is read from preferences once, then replaced only by this section's own save or remove
    // actions.
    var saved by remember { mutableStateOf(FiscalDevicePreferences.load(context)) }
    // initial follows saved on each recomposition. The drafts below take their start values from
    // it only once, but the save action reads its display name and operator fields from whatever
    // saved holds at that moment.
    val initial = saved
    // With nothing saved, the first catalog brand and LAN are preselected and the model starts
    // empty.
    var brand by remember { mutableStateOf(initial?.brand ?: FiscalDeviceCatalog.allBrands().first()) }
    var modelId by remember { mutableStateOf(initial?.modelId ?: "") }
    var communication by remember { mutableStateOf(initial?.communicationType ?: FiscalCommunicationType.LAN) }
    // LAN and Bluetooth both keep their target in `address`; each type keeps its own draft here.
    var lanAddress by remember {
        // The saved address seeds only the draft of its own type. A saved Bluetooth address never
        // appears in the LAN field, and the reverse is also true.
        mutableStateOf(initial?.address?.takeIf { initial.communicationType == FiscalCommunicationType.LAN } ?: "")
    }
    var bluetoothAddress by remember {
        mutableStateOf(initial?.address?.takeIf { initial.communicationType == FiscalCommunicationType.BLUETOOTH } ?: "")
    }
    var bridgeHost by remember { mutableStateOf(initial?.bridgeHost ?: FiscalBridgeDefaults.HOST_WITH_PORT) }
    // The stored port is reduced to its digits by comPortDigits for editing. On save,
    // comPortFromDigits rebuilds it.
    var comDigits by remember { mutableStateOf(FiscalBridgeDefaults.comPortDigits(initial?.bridgeComPort ?: "")) }
    // The baud draft is edited as text and only turns back into an Int on save.
    var baud by remember { mutableStateOf((initial?.bridgeBaudRate ?: FiscalBridgeDefaults.DEFAULT_BAUD).toString()) }
    // The width defaults to 56 when nothing is saved.
    var paperWidthMm by remember { mutableStateOf(initial?.paperWidthMm ?: 56) }
    // notice is the result text under the buttons; noticeOk decides how SettingsResultText styles
    // it.
    var notice by remember { mutableStateOf("") }
    var noticeOk by remember { mutableStateOf(true) }
    var modelMenuExpanded by remember { mutableStateOf(false) }
    // The model list is re-read from the catalog for the current brand on every recomposition.
    val models = FiscalDeviceCatalog.modelsForBrand(brand)
    // Bonded devices are read once while the section stays composed. A device paired later appears
    // only after the section is recreated.
    val paired = remember { bondedDevicePairs() }

    SettingsCard("Фискално устройство") {
        // Shows the last saved config, not the current drafts.
        Text(saved?.summaryLine() ?: "Няма настроено фискално устройство.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FiscalDeviceCatalog.allBrands().forEach { b ->
                FilterChip(
                    selected = brand == b,
                    onClick = {
                        if (brand != b) {
                            // Switching brand clears the model, because model ids come from the
                            // previous brand's list. Tapping the selected brand again keeps the
                            // model.
                            brand = b
                            modelId = ""
                        }
                    },
                    label = { Text(b.displayName) },
                )
            }
        }
        ExposedDropdownMenuBox(expanded = modelMenuExpanded, onExpandedChange = { modelMenuExpanded = it }) {
            // The field is read-only and shows the chosen model's display name. It shows nothing
            // while modelId is empty or unknown to the catalog.
            OutlinedTextField(
                value = FiscalDeviceCatalog.findModel(modelId)?.displayName ?: "",
                onValueChange = {},
                readOnly = true,
                label = { Text("Модел") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelMenuExpanded) },
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            )
            ExposedDropdownMenu(expanded = modelMenuExpanded, onDismissRequest = { modelMenuExpanded = false }) {
                models.forEach { model ->
                    DropdownMenuItem(
                        text = { Text(model.displayName) },
                        onClick = {
                            modelId = model.id
                            modelMenuExpanded = false
                        },
                    )
                }
            }
        }
        // The columns hint appears only after a model is chosen.
        if (modelId.isNotBlank()) {
            Text(
                FiscalPrintColumnsPolicy.columnsHintForModel(modelId),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Switching type keeps every other type's draft, so switching back restores what was
        // typed.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FiscalCommunicationType.entries.forEach { type ->
                FilterChip(
                    selected = communication == type,
                    onClick = { communication = type },
                    label = { Text(type.displayName) },
                )
            }
        }
        when (communication) {
            // Spaces are trimmed on every keystroke, so the stored address never carries leading
            // or trailing blanks.
            FiscalCommunicationType.LAN -> OutlinedTextField(
                value = lanAddress,
                onValueChange = { lanAddress = it.trim() },
                label = { Text("IP адрес[:порт]") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            // Tapping a paired device stores only its MAC in the Bluetooth draft; the name is
            // ignored.
            FiscalCommunicationType.BLUETOOTH -> PairedDevicesList(paired.isEmpty()) {
                items(
                    count = paired.size,
                    itemContent = PairedDeviceItemContent(paired, { _, mac -> bluetoothAddress = mac }, bluetoothAddress),
                )
            }
            FiscalCommunicationType.BRIDGE -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = bridgeHost,
                    onValueChange = { bridgeHost = it.trim() },
                    label = { Text("Bridge адрес (хост:порт)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.weight(2f),
                )
                // Input is cut to three characters after comPortDigits, so the field holds at most
                // COM plus three digits.
                OutlinedTextField(
                    value = comDigits,
                    onValueChange = { comDigits = FiscalBridgeDefaults.comPortDigits(it).take(3) },
                    label = { Text("COM порт") },
                    prefix = { Text("COM") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                // Only digits are kept. An empty field, or one too large for an Int, falls back to
                // DEFAULT_BAUD on save.
                OutlinedTextField(
                    value = baud,
                    onValueChange = { baud = it.filter(Char::isDigit) },
                    label = { Text("Скорост (baud)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // For brands without this setting the row is hidden, but paperWidthMm is still saved with
        // its current value.
        if (FiscalPrintColumnsPolicy.supportsPaperWidthSetting(brand)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ширина на лентата")
                // The narrow chip counts as selected for any width other than 79, and tapping it
                // stores 56.
                FilterChip(selected = paperWidthMm != 79, onClick = { paperWidthMm = 56 }, label = { Text("57 mm") })
                // 79 mm gives more columns only on the models that can print them.
                FilterChip(
                    selected = paperWidthMm == 79,
                    onClick = { paperWidthMm = 79 },
                    enabled = FiscalPrintColumnsPolicy.supportsWidePaper(modelId),
                    label = { Text("79 mm") },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The config combines the current drafts with the saved display name and operator
            // fields, which fall back to built-in defaults when nothing is saved. The bridge
            // fields are always included, and address takes the Bluetooth draft only for Bluetooth
            // and the LAN draft otherwise.
            Button(
                onClick = {
                    val config = FiscalBridgeDefaults.applyEltradeBrandDefaults(
                        FiscalDeviceConfig(
                            brand = brand,
                            modelId = modelId,
                            communicationType = communication,
                            address = if (communication == FiscalCommunicationType.BLUETOOTH) bluetoothAddress else lanAddress,
                            displayName = initial?.displayName ?: "",
                            operatorNumber = initial?.operatorNumber ?: "1",
                            operatorPassword = initial?.operatorPassword ?: "0000",
                            paperWidthMm = paperWidthMm,
                            bridgeHost = bridgeHost,
                            bridgeComPort = FiscalBridgeDefaults.comPortFromDigits(comDigits),
                            bridgeBaudRate = baud.toIntOrNull() ?: FiscalBridgeDefaults.DEFAULT_BAUD,
                        ),
                    )
                    FiscalDevicePreferences.save(context, config)
                    saved = FiscalDevicePreferences.load(context)
                    noticeOk = saved?.isConfigured() == true
                    notice = if (noticeOk) "Фискалното устройство е запазено." else "Запазено, но не е пълно: изберете модел и връзка."
                },
            ) { Text("Запази фискално устройство") }
            // Remove is offered only while a config is saved. It stores null, which leaves the
            // drafts on screen so they can be saved again.
            if (saved != null) {
                OutlinedButton(
                    onClick = {
                        FiscalDevicePreferences.save(context, null)
                        saved = null
                        noticeOk = true
                        notice = "Фискалното устройство е премахнато."
                    },
                ) { Text("Премахни") }
            }
        }
        // The notice starts empty and changes only after Save or Remove.
        SettingsResultText(notice, noticeOk)
    }
}
