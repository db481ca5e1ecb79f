/*
 * Shows and edits the default POS partner, kept through PosPartnerPreferences, as one card on a
 * settings screen. The name in the read-only field lives in local state that starts from the
 * stored preference. Each clear or pick writes the preference first and then updates that state,
 * so the field stays in step without reading the preference again. Choosing a partner happens in a
 * dialog fed from the offline master-data cache: it shows a notice when the cache holds no
 * partners and the search picker otherwise.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.util.PosPartnerPreferences

@Composable
fun OperationsSettingsSection() {
    val context = LocalContext.current
    // The preference is read only on first composition. Afterwards this value changes only through
    // the clear and select handlers, which also write the preference.
    var partnerName by remember { mutableStateOf(PosPartnerPreferences.readDefaultPartnerName(context)) }
    var showPartnerDialog by remember { mutableStateOf(false) }
    // The query is reset to empty both on dismiss and after a selection, so each time the picker
    // opens it starts unfiltered.
    var searchQuery by remember { mutableStateOf("") }
    // remember has no keys, so the cache is read once while this section stays in composition.
    // Partners synced after that do not show here until the section is composed again.
    val partners = remember { OfflineMasterDataCache.readPartners(context) }
    val partnerGroups = remember { OfflineMasterDataCache.readPartnerGroups(context) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "Общи настройки за операциите. Mi черновите са премахнати от FastPOS.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("POS — клиент по подразбиране", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "При всяко стартиране на POS се избира този клиент. Може временно да се смени от иконата в екрана на продажбата.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Read-only: the partner is changed only through the trailing icons.
                OutlinedTextField(
                    value = partnerName,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Клиент") },
                    placeholder = { Text("Не е избран") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.Top) {
                            // isNotBlank hides the clear button for an empty name and also for a
                            // name made only of whitespace.
                            if (partnerName.isNotBlank()) {
                                // Clearing removes the stored default and blanks the field. After
                                // that the placeholder shows and this button disappears.
                                IconButton(onClick = {
                                    PosPartnerPreferences.clearDefaultPartner(context)
                                    partnerName = ""
                                }) {
                                    Icon(Icons.Default.Close, contentDescription = "Изчисти")
                                }
                            }
                            // Opening only sets the flag. The dialog is drawn below, outside the
                            // Column, and the field itself never changes.
                            IconButton(onClick = { showPartnerDialog = true }) {
                                Icon(Icons.Default.Edit, contentDescription = "Избери")
                            }
                        }
                    },
                )
            }
        }
    }

    // Which dialog appears depends on the remembered partner list. An empty cache keeps showing
    // the notice until the section is composed again, even if a sync runs meanwhile.
    if (showPartnerDialog) {
        // With nothing to choose from, the only action is closing. Both dismiss and OK clear the
        // flag and leave the stored partner unchanged.
        if (partners.isEmpty()) {
            AlertDialog(
                onDismissRequest = { showPartnerDialog = false },
                confirmButton = {
                    OutlinedButton(onClick = { showPartnerDialog = false }) { Text("OK") }
                },
                title = { Text("POS клиент по подразбиране") },
                text = { Text("Няма кеширани партньори. Синхронизирайте от Настройки → Основни настройки.") },
            )
        } else {
            // Picker only: no group filter is kept, creating is off, and the VAT-lookup and
            // create callbacks always report failure, so no partner can be created from this
            // screen.
            PartnerSearchDialog(
                partners = partners,
                partnerGroups = partnerGroups,
                canCreatePartner = false,
                searchQuery = searchQuery,
                onDismiss = {
                    showPartnerDialog = false
                    searchQuery = ""
                },
                initialPartnerGroupId = null,
                onPartnerGroupFilterChange = {},
                onSearchChange = { searchQuery = it },
                onPartnerSelected = { partner ->
                    PosPartnerPreferences.setDefaultPartner(context, partner.id, partner.company)
                    partnerName = partner.company
                    showPartnerDialog = false
                    searchQuery = ""
                },
                onLookupPartner = { _, onResult -> onResult(false, "", null) },
                onCreatePartner = { _, onResult -> onResult(false, "Не е позволено", null) },
            )
        }
    }
}
