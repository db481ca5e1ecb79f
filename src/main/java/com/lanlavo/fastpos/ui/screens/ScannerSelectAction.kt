/*
 * Callable () -> Unit that stores the captured scanner name and address into their states, then
 * passes the context and every scanner setting state to persistEnabledScanners.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ScannerSelectAction(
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
        // mac must be non-null when invoked; otherwise NullPointerException is thrown with only
        // the name state updated.
        scannerBtAddressState.value = mac!!
        // Runs after both assignments so the states it receives already hold the newly chosen
        // scanner.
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
