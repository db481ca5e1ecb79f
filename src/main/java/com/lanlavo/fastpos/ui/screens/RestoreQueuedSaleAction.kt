/*
 * Restores a queued POS sale by its id when invoked, then empties the item search field.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

internal class RestoreQueuedSaleAction(
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val entry: OrdersViewModel.PosQueuedSaleUi,
    private val posItemSearch: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The search clears only if the restore returns true; otherwise the typed text stays.
        if (viewModel.restorePosQueuedSale(context, entry.id)) {
            setPosItemSearch(posItemSearch, "")
        }
    }
}
