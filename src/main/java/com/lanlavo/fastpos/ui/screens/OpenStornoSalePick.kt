/*
 * Moves a sale-item storno prepared in the view model into the screen's pick-dialog state holders.
 * The dialog opens with that single item already listed and no loading state. It runs only for
 * storno credit documents once both a partner and a location are chosen.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

/**
 * Если во ViewModel подготовлен сторно по позиции продажи (при выбранных партнёре и складе) —
 * сразу ставим эту позицию в список и открываем диалог выбора чека.
 */
internal fun openStornoSalePick(
    isStornoCreditDoc: Boolean,
    viewModel: OrdersViewModel,
    state: State<NewOrderUiState>,
    saleItemSearchStornoPickMode: MutableState<Boolean>,
    saleItemSearchInitialPick: MutableState<StornoCreditSalePickUi?>,
    saleItemSearchInitialMonthsAgo: MutableIntState,
    stornoAutoPickPartnerId: MutableState<Int?>,
    stornoSalePickError: MutableState<String?>,
    stornoSalePickLoading: MutableState<Boolean>,
    stornoSalePickList: MutableState<List<StornoCreditSalePickUi>?>,
    showStornoSalePickDialog: MutableState<Boolean>
) {
    // Guard order matters: the armed pick is taken only after the document kind, partner and
    // location checks pass, so an early return leaves it in the view model for a later call.
    if (!isStornoCreditDoc || !(readUiState(state).selectedPartner != null) || !(readUiState(state).selectedLocation != null)) return
    val armed = viewModel.consumeArmedSaleItemSearchStorno() ?: return
    writeSaleItemSearchStornoPickMode(saleItemSearchStornoPickMode, true)
    writeSaleItemSearchInitialPick(saleItemSearchInitialPick, armed.pick)
    writeSaleItemSearchInitialMonthsAgo(saleItemSearchInitialMonthsAgo, armed.monthsAgo)
    // The partner id is read again from the current state; the guard above already required a
    // selected partner.
    writeStornoAutoPickPartnerId(stornoAutoPickPartnerId, (readUiState(state).selectedPartner)?.id)
    writeStornoSalePickError(stornoSalePickError, null)
    // Loading is forced off and the list is set to exactly one entry, the armed pick, so the
    // dialog gets a ready list.
    writeStornoSalePickLoading(stornoSalePickLoading, false)
    writeStornoSalePickList(stornoSalePickList, listOf(armed.pick))
    // The dialog flag is written last, after every other holder is set.
    writeShowStornoSalePickDialog(showStornoSalePickDialog, true)
}
