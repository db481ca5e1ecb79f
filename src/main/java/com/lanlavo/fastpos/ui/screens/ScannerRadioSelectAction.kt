/*
 * Click handler, usable as a plain () -> Unit, that makes one Bluetooth scanner the selected one
 * and then hands the context and all scanner setting states to persistEnabledScanners.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ScannerRadioSelectAction(
    private val name: String,
    private val mac: String?,
    private val scannerBtNameState: MutableState<String>,
    private val scannerBtAddressState: MutableState<String>,
    private val context: Context,
    private val enabledBuiltinState: MutableState<Boolean>,
    private val enabledCameraState: MutableState<Boolean>,
    private val enabledBluetoothState: MutableState<Boolean>,
    private val enabledBridgeState: MutableState<Boolean>,
    private val scannerBridgeHostState: MutableState<String>,
    private val scannerBridgeComState: MutableState<String>,
    private val scannerBridgeBaudState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        scannerBtNameState.value = name
        // mac must be non-null here; a null throws NullPointerException after the name state has
        // already changed.
        scannerBtAddressState.value = mac!!
        // Called after both writes, so it receives the new name and address rather than the
        // previous selection.
        persistEnabledScanners(
            context,
            enabledBuiltinState,
            enabledCameraState,
            enabledBluetoothState,
            scannerBtAddressState,
            scannerBtNameState,
            enabledBridgeState,
            scannerBridgeHostState,
            scannerBridgeComState,
            scannerBridgeBaudState
        )
    }
}
