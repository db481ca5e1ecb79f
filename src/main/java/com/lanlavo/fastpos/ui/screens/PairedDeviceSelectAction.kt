/*
 * Row click action that calls onSelect with the name and address; a null address throws.
 */
package com.lanlavo.fastpos.ui.screens

internal class PairedDeviceSelectAction(
    private val onSelect: (String, String) -> Unit,
    private val name: String,
    private val mac: String?
) : () -> Unit {
    override fun invoke() {
        onSelect(name, mac!!)
    }
}
