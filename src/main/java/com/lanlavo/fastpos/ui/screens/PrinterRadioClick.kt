package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

// Selects the printer when its RadioButton is clicked
internal class PrinterRadioClick(private val name: String, private val mac: String, private val nameState: MutableState<String>, private val addressState: MutableState<String>) : () -> Unit {
    /**
     * Does the same as the row click, so either target selects the printer.
     */
    override fun invoke() {
        nameState.value = name
        addressState.value = mac
    }
}
