/*
 * Holds one sale and, when invoked, writes it into the given MutableState, so anything reading
 * that state sees this sale as selected.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

private class StornoCreditSalePickSelectAction(
    private val sale: StornoCreditSalePickUi,
    private val selectedDelegate: MutableState<StornoCreditSalePickUi?>,
) : () -> Unit {
    // Marks this sale as the selected one
    override fun invoke() {
        selectedDelegate.value = sale
    }
}
