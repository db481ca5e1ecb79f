/*
 * Handles the storno document's choice of a source sale. One-line accessors read and write the
 * pick's state holders. StornoSalePick owns those holders. It passes them to openStornoSalePick
 * and stornoCreditAutoPick whenever the partner or location changes, and it resets them whenever
 * the dialog opens or closes. The dialog loads a month of sales through the view model, and
 * confirming asks the view model to load the chosen sale. StornoSourceSaleCard then lists that
 * sale's lines against the rows already in the storno, and it adds rows on a horizontal swipe.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

// The storno document's sale pick: its state accessors, as the pick's parts call them, and the
// dialog with its loads.

internal fun writeShowStornoSalePickDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readShowStornoSalePickDialog(state: MutableState<Boolean>): Boolean = state.value

/**
 * A null list is what StornoSalePick starts with, and this list is passed to the dialog as its
 * sales.
 */
internal fun writeStornoSalePickList(state: MutableState<List<StornoCreditSalePickUi>?>, value: List<StornoCreditSalePickUi>?) {
    state.value = value
}

internal fun writeStornoSalePickError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun writeStornoSalePickLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readStornoAutoPickPartnerId(state: MutableState<Int?>): Int? = state.value

internal fun writeStornoAutoPickPartnerId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun readSaleItemSearchStornoPickMode(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSaleItemSearchStornoPickMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeSaleItemSearchInitialPick(state: MutableState<StornoCreditSalePickUi?>, value: StornoCreditSalePickUi?) {
    state.value = value
}

/**
 * Writes through intValue, the unboxed value of a MutableIntState.
 */
internal fun writeSaleItemSearchInitialMonthsAgo(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The storno document's pick of its source sale: it opens by itself once client and object are
 * chosen (StornoCreditAutoPick), or on a sale armed by an item search (OpenStornoSalePick), or
 * from the screen's button through [showDialog]; the picked sale's lines go to the request pane.
 */
@Composable
internal fun StornoSalePick(
    viewModel: OrdersViewModel,
    state: State<NewOrderUiState>,
    context: Context,
    showDialog: MutableState<Boolean>,
    onMessage: (String) -> Unit,
) {
    // These holders survive recomposition but not the composable leaving the tree. The helpers
    // below get them by reference and write into the same objects.
    val list = remember { mutableStateOf<List<StornoCreditSalePickUi>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val autoPickPartnerId = remember { mutableStateOf<Int?>(null) }
    val itemSearchMode = remember { mutableStateOf(false) }
    val itemSearchInitialPick = remember { mutableStateOf<StornoCreditSalePickUi?>(null) }
    // 0 is the month the dialog opens on unless an item search sets another; the value goes in as
    // initialMonthsAgo.
    val itemSearchInitialMonthsAgo = remember { mutableIntStateOf(0) }
    // Reading the state here subscribes this composition to it, so the effect keys below always
    // come from the latest snapshot.
    val s = state.value

    // Runs on first composition and again whenever the partner or location id changes, a change to
    // or from null included. The sale-pick open runs before the auto pick, and both get the same
    // holders.
    LaunchedEffect(s.selectedPartner?.id, s.selectedLocation?.id) {
        openStornoSalePick(
            true, viewModel, state, itemSearchMode, itemSearchInitialPick, itemSearchInitialMonthsAgo,
            autoPickPartnerId, error, loading, list, showDialog,
        )
        stornoCreditAutoPick(true, context, itemSearchMode, state, autoPickPartnerId, showDialog)
    }
    // Keyed on the dialog flag, so it runs both when the dialog opens and when it closes. On
    // closing, the item-search mode is also dropped, so the next open from the button does not
    // start at the sale list.
    LaunchedEffect(showDialog.value) {
        resetStornoSalePick(showDialog, list, error, loading)
        if (!showDialog.value) itemSearchMode.value = false
    }
    // Nothing is drawn while the dialog is closed. The effects above still run because they are
    // declared before this return.
    if (!showDialog.value) return
    // Each month's load sets loading and clears the old error first. Both callbacks end loading,
    // so a failed load shows its error while the previous list stays. On confirm, the dialog is
    // closed before the view model loads the chosen sale.
    StornoCreditSalePickDialog(
        sales = list.value,
        error = error.value,
        loading = loading.value,
        onLoadMonth = { monthsAgo ->
            loading.value = true
            error.value = null
            viewModel.loadStornoSalePicks(
                monthsAgo,
                onLoaded = {
                    list.value = it
                    loading.value = false
                },
                onError = {
                    error.value = it
                    loading.value = false
                },
            )
        },
        onDismiss = { showDialog.value = false },
        onConfirm = { pick ->
            showDialog.value = false
            viewModel.loadStornoSourceSale(pick, onMessage)
        },
        startAtSaleList = itemSearchMode.value,
        initialMonthsAgo = itemSearchInitialMonthsAgo.intValue,
        initialSelected = itemSearchInitialPick.value,
        singleSaleMode = itemSearchMode.value,
    )
}

/**
 * The storno's source sale in the request pane: its lines, each with what is left to return; a
 * swipe to the left takes the line into the storno (OrderLineSwipeAction's storno branch).
 */
@Composable
internal fun StornoSourceSaleCard(
    doc: DeliveryRequestDocUi,
    rows: List<OrderRow>,
    viewModel: OrdersViewModel,
    context: Context,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The date is the first line's date cut to its leading 10 characters. With no lines or
            // no date, the header ends with the number alone.
            Text("Продажба № ${doc.documentNumber}  ${doc.lines.firstOrNull()?.date?.take(10).orEmpty()}", fontWeight = FontWeight.Bold)
            // A blank or missing lot is compared as "NA", so such a line counts the storno rows
            // whose lot is "NA".
            doc.lines.forEach { line ->
                val lot = line.lot?.trim()?.ifEmpty { null } ?: "NA"
                // What the storno already holds for this line is the sum over all rows with the
                // same item id and lot; for example, rows of 1.5 and 2 give 3.5.
                val taken = rows.filter { it.item.id == line.itemId && it.lot == lot }.sumOf { it.quantity }
                Row(
                    Modifier.fillMaxWidth()
                        .pointerInput(line) {
                            // The pointer input is keyed on the line, so the gesture handler
                            // restarts only when the line object changes.
                            horizontalSwipePickGesture(line) {
                                // Only a result of -2 from the view model gets a message here, the
                                // toast about the return quantity being used up. Any other result
                                // shows nothing.
                                if (viewModel.addStornoRowFromSaleSwipe(it) == -2) {
                                    Toast.makeText(context, "Количеството за връщане е изчерпано.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // An item without a name shows its id after the word Стока.
                    Text(line.itemName ?: "Стока ${line.itemId}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // A missing sold quantity shows as 0.
                    Text("Продадено: ${fmtQty(line.quantity ?: 0.0)}", style = MaterialTheme.typography.bodySmall)
                    Text("В сторно: ${fmtQty(taken)}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
