/*
 * Renders one sale of a lazy list as a card, checked when its key is in a shared selected-key set
 * that the row content also receives.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

internal class InvoicingSaleItem(
    private val items: List<UninvoicedSaleDTO>,
    private val selectedKeys: MutableState<Set<Pair<Int, Int>>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val sale = items[index]
        // The same document number under two operation types gives two distinct keys.
        val key = sale.operationType to sale.documentNumber
        // Reading the state here makes the card recompose when the selection changes.
        val selected = key in selectedKeys.value
        val isInvoiceReceived = sale.invoiceReceived
        Card(
            modifier = Modifier.fillMaxWidth(),
            // Sales that already have an invoice are shown on a dimmed card
            colors = if (isInvoiceReceived)
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
                )
            else
                CardDefaults.cardColors()
        ) {
            // The returned content is invoked with the Card's column scope.
            SaleRowContent(
                received = isInvoiceReceived,
                checked = selected,
                key = key,
                sale = sale,
                selectedKeys = selectedKeys
            )(this)
        }
    }
}
