/*
 * Renders one request document as a card inside a lazy list. From an index it takes the document
 * and reads the current new-order UI state. It works out whether a counterparty is chosen and
 * passes all of this to DeliveryRequestDocumentCard. Every card action goes to
 * deliveryRequestDocItemAction together with the document-type flags and the picker MutableStates.
 * Those MutableStates are shared with the caller, so an action can set the picker's initial item
 * and replacement row and open the picker.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

// Элемент списка заявок: карточка документа с обработчиком действий по ней.
internal class DeliveryRequestDocItemContent(
    private val items: List<DeliveryRequestDocUi>,
    private val deliveredQtyByGoodId: Map<Int, Double>,
    private val itemsById: Map<Int, ItemDTO>,
    private val isTransferDoc: Boolean,
    private val refQtyLineLabel: String,
    private val isStornoCreditDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val stornoLotsFlow: Boolean,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val isPurchaseDoc: Boolean,
    private val state: State<NewOrderUiState>
) {
    // A plain composable operator: a composable function type can't be a class's supertype.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index has to lie within items, because List access throws for an out-of-range index.
        val doc = items[index]
        // Reading state.value during composition makes this item recompose whenever the new-order
        // UI state changes.
        val ui = state.value
        val requestQtyByGoodId = ui.requestComparisonQtyByGoodId
        // Для перемещения контрагент — точка назначения, иначе — партнёр.
        val counterpartyChosen = if (isTransferDoc) {
            (ui.transferDestinationLocation != null)
        } else {
            (ui.selectedPartner != null)
        }
        // The callback is remembered against these keys, so the card gets the same onAction
        // instance across recompositions. The State holder is a key rather than its value, so a
        // state change alone does not recreate the callback.
        val onAction = remember(
            isStornoCreditDoc, viewModel, context, stornoLotsFlow,
            pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker,
            isPurchaseDoc, isTransferDoc, state, itemsById
        ) {
            { a: DeliveryRequestDocAction ->
                deliveryRequestDocItemAction(
                    isStornoCreditDoc, viewModel, context, stornoLotsFlow, isPurchaseDoc,
                    isTransferDoc, itemsById, pickerInitialItemId,
                    replaceRowIndexAfterPicker, showItemPicker, state, a
                )
            }
        }
        // The card shows quantity outside only when the document is not a storno credit document,
        // and requestQtyByGoodId comes from the live UI state.
        DeliveryRequestDocumentCard(
            doc = doc,
            deliveredQtyByGoodId = deliveredQtyByGoodId,
            requestQtyByGoodId = requestQtyByGoodId,
            itemsById = itemsById,
            counterpartyChosen = counterpartyChosen,
            refQtyLineLabel = refQtyLineLabel,
            showQtyOutside = !isStornoCreditDoc,
            onAction = onAction
        )
    }
}
