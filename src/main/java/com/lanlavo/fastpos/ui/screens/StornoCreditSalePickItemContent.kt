/*
 * Draws one row of the credit-sale pick list as a full-width clickable card. Tapping the card
 * writes its sale into the shared selected state. Every row reads that same state to decide
 * whether it is highlighted, so only rows matching the selection by document number and operation
 * type show as active.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

@Composable
internal fun LazyItemScope.StornoCreditSalePickItemContent(
    items: List<StornoCreditSalePickUi>,
    selected: MutableState<StornoCreditSalePickUi?>,
    index: Int,
) {
    // Throws if index is outside items, so the caller must pass an index within the list.
    val pick = items[index]
    // A sale is selected when both document number and operation type match
    val active =
        selected.value?.documentNumber == pick.documentNumber &&
            selected.value?.operationType == pick.operationType
    // Stripe colour reflects the kind of document attached to the sale
    val stripeColor =
        if (pick.hasInvoice) {
            // The checks run in order, so a sale that has both an invoice and a fiscal bon gets
            // the primary colour.
            MaterialTheme.colorScheme.primary
        } else if (pick.hasFiscalBon) {
            MaterialTheme.colorScheme.tertiary
        } else if (pick.isComplaintReclamationKind) {
            MaterialTheme.colorScheme.secondary
        } else {
            MaterialTheme.colorScheme.onSurface
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors =
            CardDefaults.cardColors(
                containerColor =
                    if (active) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        // Unselected rows use a see-through surface variant so the selected row
                        // stands out.
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                    },
            ),
        onClick = remember(selected, pick) { { selected.value = pick } },
    ) {
        StornoCreditSalePickCardContent(pick, stripeColor)
    }
}
