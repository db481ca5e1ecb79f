/*
 * Renders one queued sale as a compact chip inside a lazy list. The index selects the row, and
 * QueuedSaleLabel draws the chip's label. A click runs a RestoreQueuedSaleAction built from the
 * view model, the context, that row and the shared search-text state.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

internal class QueuedSaleChipItem(
    private val items: List<OrdersViewModel.PosQueuedSaleUi>,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val posItemSearch: MutableState<String>
) {
    // A plain composable operator: a composable function type can't be a class's supertype.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val row = items[index]
        // The chip is never shown as selected, so it works as a button capped at 28dp tall.
        FilterChip(
            selected = false,
            onClick = remember(viewModel, context, row, posItemSearch) {
                RestoreQueuedSaleAction(viewModel, context, row, posItemSearch)
            },
            label = { QueuedSaleLabel(row) },
            modifier = Modifier.heightIn(max = 28.dp)
        )
    }
}
