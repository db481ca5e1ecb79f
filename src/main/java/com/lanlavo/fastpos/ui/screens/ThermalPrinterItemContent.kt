/*
 * Draws one lazy-list row for the name and address pair at index in items: the name, then a radio
 * button that is selected when addressState holds this row's address.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ThermalPrinterItemContent(
    items: List<Pair<String, String>>,
    index: Int,
    nameState: MutableState<String>,
    addressState: MutableState<String>
) {
    // index must lie within items, or the lookup throws.
    val (name, mac) = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(name, mac) {
                    // remember keyed on name and mac keeps the same handler across recompositions
                    // until this row's pair changes.
                    PrinterRowClick(name, mac, nameState, addressState)
                }
            )
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(name)
        // Exactly one row appears selected when addresses are unique; matching is by address, not
        // name.
        RadioButton(
            selected = addressState.value == mac,
            onClick = remember(name, mac) {
                // Built from the same inputs as the row handler, so tapping the button or the row
                // gets handlers from identical data.
                PrinterRadioClick(name, mac, nameState, addressState)
            }
        )
    }
}
