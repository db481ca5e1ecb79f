/*
 * Click action that passes the name and address to onSelect; a null address throws when it is
 * invoked.
 */
package com.lanlavo.fastpos.ui.screens

internal class PairedDeviceRadioSelectAction(
    private val onSelect: (String, String) -> Unit,
    private val name: String,
    private val mac: String?
) : () -> Unit {
    override fun invoke() {
        onSelect(name, mac!!)
    }
}
