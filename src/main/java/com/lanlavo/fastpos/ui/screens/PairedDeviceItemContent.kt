/*
 * Builds the per-index row renderer for a lazy list of paired devices, where each entry is a name
 * and a nullable address. The returned lambda reads items[index] and shows the name above the
 * address, with a radio button at the end. Clicking the row or the radio calls onSelect with that
 * name and address, through the two select-action classes. The radio is marked selected only when
 * its address equals selectedAddress exactly.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal fun PairedDeviceItemContent(
    items: List<Pair<String, String?>>,
    onSelect: (String, String) -> Unit,
    selectedAddress: String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val name = item.first
    val mac = item.second
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(onSelect, name, mac) { PairedDeviceSelectAction(onSelect, name, mac) })
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.Medium)
            // The non-null assertion makes a null address throw while the row is drawn, before any
            // click can happen.
            Text(
                mac!!,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Both click handlers are remembered and keyed on onSelect, name and mac, so recomposing
        // with the same values reuses the same action instances.
        RadioButton(
            selected = selectedAddress == mac,
            onClick = remember(onSelect, name, mac) { PairedDeviceRadioSelectAction(onSelect, name, mac) }
        )
    }
    HorizontalDivider()
}
