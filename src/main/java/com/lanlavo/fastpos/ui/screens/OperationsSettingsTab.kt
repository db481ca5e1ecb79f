/*
 * Builds the operations settings tab as four stacked cards, each reading its values through
 * preference helpers and writing every change straight back. The print card keeps one revision
 * counter: each write bumps it, and every remembered read is keyed on it, so switch and checkbox
 * states are always re-read from storage instead of trusted from the tapped value. The transfer
 * request card loads the cached locations once, sorts them, and shows the stored destination name,
 * which it can set or clear. The POS screen and location cards keep their values in local state
 * that is updated next to each preference write.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.OperationGpsTagHelper
import com.lanlavo.fastpos.util.OperationGpsTagPreferences
import com.lanlavo.fastpos.util.PosUiPreferences
import com.lanlavo.fastpos.util.PrintOnSaveChannels
import com.lanlavo.fastpos.util.TransferRequestPreferences

/** The Операции tab: default POS partner, print after save, transfer request store, POS screen, GPS tag. */
@Composable
internal fun OperationsSettingsTab() {
    // The sections are called in the order the cards appear, and they share no state here, so each
    // one reads and writes its own preferences.
    SettingsTabColumn {
        OperationsSettingsSection()
        PrintOnSaveSettings()
        TransferRequestDestinationSettings()
        PosScreenAndGpsSettings()
    }
}

/**
 * The global document print switch and, per document, the receipt printer and the fiscal device
 * channels. Every value is read back from the preferences after a change, so a per-document toggle
 * that was never set follows the global switch, as OrdersViewModel.printOnSaveEnabled reads it.
 */
@Composable
private fun PrintOnSaveSettings() {
    val context = LocalContext.current
    val prefs = remember { AppUserPreferences.prefs(context) }
    // Every write below bumps this counter, and each remember(revision) recomputes when it
    // changes. Toggling one checkbox moves it from 0 to 1, so every thermal and fiscal read runs
    // again, including toggles that follow the global switch.
    var revision by remember { mutableIntStateOf(0) }
    // Delivery and transfer request never print a fiscal receipt: a stored true for them is dropped.
    LaunchedEffect(Unit) { PrintOnSaveChannels.clearIneligibleFiscalPrefs(context) }
    // A flag that was never stored reads as false, and it is read again after each revision bump
    // rather than kept from the first read.
    val printEnabled = remember(revision) { prefs.getBoolean(OrdersViewModel.PREF_PRINT_ORDER_ENABLED, false) }

    SettingsCard("Печат след запис") {
        // Turning the global switch on or off also bumps revision, so all the per-document
        // checkboxes are re-read, because unset ones derive their state from this flag.
        SettingsSwitchRow("Печат на документи на термопринтер", printEnabled) {
            AppUserPreferences.putBoolean(context, OrdersViewModel.PREF_PRINT_ORDER_ENABLED, it)
            revision++
        }
        // These configuration checks are plain calls made during composition, not remembered, so
        // they run again on each recomposition of the card.
        if (!PrintOnSaveChannels.isThermalPrintConfigured(context)) {
            Text("Няма термопринтер с адрес (Устройства).", color = MaterialTheme.colorScheme.error)
        }
        // This notice only informs the user: the fiscal checkboxes below are still shown and can
        // still be changed.
        if (!PrintOnSaveChannels.isFiscalDeviceConfigured(context)) {
            Text(
                "Няма настроено фискално устройство: фискалният бон след запис не се печата.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Each entry is a key and label pair: the key names the document in every channel call,
        // and the label is only displayed. The remember calls in this loop are matched by
        // position, so the list must keep the same length and order between compositions.
        PrintOnSaveChannels.getOperationPrintItems().forEach { (key, label) ->
            val thermalOn = remember(revision) { PrintOnSaveChannels.isThermalPrintOnSaveToggleEnabled(context, key) }
            val fiscalOn = remember(revision) { PrintOnSaveChannels.isFiscalPrintOnSaveToggleEnabled(context, key) }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, modifier = Modifier.weight(1f))
                // The thermal write is followed by a revision bump, so both this row's checkboxes
                // are read back from storage.
                PrintChannelCheckbox("Принтер", thermalOn) {
                    PrintOnSaveChannels.setThermalPrintOnSave(context, key, it)
                    revision++
                }
                // Only keys accepted by supportsFiscalPrint get the fiscal checkbox; other rows
                // hold just the label and the printer checkbox.
                if (PrintOnSaveChannels.supportsFiscalPrint(key)) {
                    PrintChannelCheckbox("Фискален бон", fiscalOn) {
                        PrintOnSaveChannels.setFiscalPrintOnSave(context, key, it)
                        revision++
                    }
                }
            }
        }
    }
}

/**
 * The whole row is the toggle target with the checkbox role, and the inner Checkbox gets a null
 * handler so it only draws the state. A tap on either the label or the box therefore reaches
 * onCheckedChange exactly once.
 */
@Composable
private fun PrintChannelCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

/** The store a transfer request goes to, picked from the cached locations in name order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransferRequestDestinationSettings() {
    val context = LocalContext.current
    val prefs = remember { AppUserPreferences.prefs(context) }
    // The cache is read and sorted once, when the card enters composition, using a
    // case-insensitive name order, so locations synced while the tab stays open appear only after
    // the card is composed again.
    val locations = remember {
        OfflineMasterDataCache.readLocations(context).sortedWith(LocationNameComparator(String.CASE_INSENSITIVE_ORDER))
    }
    // The name is seeded from storage once; after that this local state is updated together with
    // each write or clear.
    var destName by remember { mutableStateOf(TransferRequestPreferences.destObjectName(prefs)) }
    var expanded by remember { mutableStateOf(false) }

    SettingsCard("Заявка за трансфер") {
        // The requested state is ANDed with a non-empty check, so an empty list can never open the
        // menu, while closing it (false) is always allowed.
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it && locations.isNotEmpty() }) {
            // The field is read-only and its change handler does nothing, so its text only changes
            // through a menu pick or the clear button.
            OutlinedTextField(
                value = destName,
                onValueChange = {},
                readOnly = true,
                label = { Text("Склад получател") },
                placeholder = { Text("Не е избран") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            )
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The displayed text and the state both use the trimmed name, while setDestination
                // receives the whole location object.
                locations.forEach { location ->
                    DropdownMenuItem(
                        text = { Text(location.name.trim()) },
                        onClick = {
                            TransferRequestPreferences.setDestination(context, location)
                            destName = location.name.trim()
                            expanded = false
                        },
                    )
                }
            }
        }
        // When the cache is empty this hint is shown instead, and the menu stays closed because of
        // the check in onExpandedChange.
        if (locations.isEmpty()) {
            Text(
                "Няма кеширани обекти. Синхронизирайте данните с Мениджъра.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The clear button appears only while a name is shown; clearing blanks destName, which
        // hides the button again.
        if (destName.isNotBlank()) {
            TextButton(onClick = {
                TransferRequestPreferences.clearDestination(context)
                destName = ""
            }) { Text("Изчисти склада") }
        }
    }
}

@Composable
private fun PosScreenAndGpsSettings() {
    val context = LocalContext.current
    // Both values are read once when the cards enter composition; afterwards each handler writes
    // the preference first and then the local state.
    var variant by remember { mutableStateOf(PosUiPreferences.currentVariant(context)) }
    var gpsTag by remember { mutableStateOf(OperationGpsTagPreferences.isEnabled(context)) }

    SettingsCard("POS екран") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips come from a fixed two-entry list, and a chip is selected by equality with
            // the current variant, so a stored value matching neither one leaves both chips
            // unselected.
            listOf(PosUiPreferences.VARIANT_CLASSIC to "Класически", PosUiPreferences.VARIANT_RETAIL to "Ритейл").forEach { (value, label) ->
                FilterChip(
                    selected = variant == value,
                    onClick = {
                        PosUiPreferences.setVariant(context, value)
                        variant = value
                    },
                    label = { Text(label) },
                )
            }
        }
    }
    SettingsCard("Местоположение") {
        // The switch writes the preference and then mirrors the new value into gpsTag, which also
        // drives the permission warning below.
        SettingsSwitchRow("GPS етикет към бележката на операциите", gpsTag) {
            OperationGpsTagPreferences.setEnabled(context, it)
            gpsTag = it
        }
        // The warning appears only while the tag is on, and the permission is checked on each
        // recomposition, not cached.
        if (gpsTag && !OperationGpsTagHelper.hasLocationPermission(context)) {
            Text("Няма разрешение за местоположение: етикетът не се добавя.", color = MaterialTheme.colorScheme.error)
        }
    }
}
