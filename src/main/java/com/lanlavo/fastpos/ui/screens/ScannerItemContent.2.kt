/*
 * Renders one row of a lazy list of scanner device choices, where each entry is a name and address
 * pair. Tapping the row or its radio button builds a one-shot action object from the chosen pair
 * plus all the shared scanner state holders, and invokes it at once. The radio shows as selected
 * only when the shared address state equals this row's address. So the selection follows that
 * state, not the tap itself.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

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
 * Holds the list and every state holder the actions need, so each call passes only the scope and
 * an index.
 */
internal class ScannerItemContent(
    private val items: List<Pair<String, String>>,
    private val context: Context,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val enabledBuiltin: MutableState<Boolean>,
    private val enabledCamera: MutableState<Boolean>,
    private val enabledBluetooth: MutableState<Boolean>,
    private val enabledBridge: MutableState<Boolean>,
    private val scannerBridgeHost: MutableState<String>,
    private val scannerBridgeCom: MutableState<String>,
    private val scannerBridgeBaud: MutableState<Int>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; the pair splits into display name and address.
        val (name, address) = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A new action is built and invoked on each tap, and it gets the state holders
                    // themselves rather than their current values.
                    ScannerSelectAction(
                        name,
                        address,
                        scannerBtName,
                        scannerBtAddress,
                        context,
                        enabledBuiltin,
                        enabledCamera,
                        enabledBluetooth,
                        enabledBridge,
                        scannerBridgeHost,
                        scannerBridgeCom,
                        scannerBridgeBaud,
                    )()
                }
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the name fill the width left over beside the radio button.
            Text(name, modifier = Modifier.weight(1f))
            // The row tap and the radio tap call separate action classes with identical arguments.
            RadioButton(
                selected = scannerBtAddress.value == address,
                onClick = {
                    ScannerRadioSelectAction(
                        name,
                        address,
                        scannerBtName,
                        scannerBtAddress,
                        context,
                        enabledBuiltin,
                        enabledCamera,
                        enabledBluetooth,
                        enabledBridge,
                        scannerBridgeHost,
                        scannerBridgeCom,
                        scannerBridgeBaud,
                    )()
                },
            )
        }
    }
}
