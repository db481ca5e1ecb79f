/*
 * Renders one row of a lazy list of scanners for a given index: it reads the (name, MAC) pair at
 * that index and shows the name beside a radio button. Clicks on the row and on the button both go
 * through setScannerName and setScannerAddress with the shared nameState and addressState. The
 * button counts as selected when scannerAddress(addressState) equals this row's MAC.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The index must lie within items, or the list lookup throws.
 */
internal class ScannerItemContent(private val items: List<Pair<String, String>>, private val nameState: MutableState<String>, private val addressState: MutableState<String>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item is represented by a name and a MAC address Pair<String, String>
        val (name, mac) = items[index]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    setScannerName(nameState, name)
                    setScannerAddress(addressState, mac)
                }
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the name all the width the radio button leaves, which pushes the
            // button to the row's end.
            Text(text = name, modifier = Modifier.weight(1f))
            RadioButton(
                selected = scannerAddress(addressState) == mac,
                onClick = {
                    setScannerName(nameState, name)
                    setScannerAddress(addressState, mac)
                },
            )
        }
    }
}
