package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

// Selects the printer when its row is clicked
internal class PrinterRowClick(private val name: String, private val mac: String, private val nameState: MutableState<String>, private val addressState: MutableState<String>) : () -> Unit {
    /**
     * Selects by setting both name and address, so neither is left pointing at an earlier printer.
     */
    override fun invoke() {
        nameState.value = name
        addressState.value = mac
    }
}
