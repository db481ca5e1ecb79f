package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** What the user does on a linked document's card: a line swiped into the document. */
sealed interface DeliveryRequestDocAction {
    data class PickLine(val line: OperationDTO) : DeliveryRequestDocAction
}

internal fun deliveryRequestDocItemAction(
    isStornoCreditDoc: Boolean,
    viewModel: OrdersViewModel,
    context: Context,
    stornoLotsFlow: Boolean,
    isPurchaseDoc: Boolean,
    isTransferDoc: Boolean,
    itemsById: Map<Int, ItemDTO>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    state: State<NewOrderUiState>,
    action: DeliveryRequestDocAction,
) {
    when (action) {
        is DeliveryRequestDocAction.PickLine -> OrderLineSwipeAction(
            isStornoCreditDoc, viewModel, context, stornoLotsFlow, isPurchaseDoc, isTransferDoc, itemsById,
            pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, state,
        ).invoke(action.line)
    }
}

/**
 * A linked request or order: its number, note and lines; each line shows the requested quantity
 * and what the document holds of the good, and a swipe to the left takes it into the document.
 */
@Composable
fun DeliveryRequestDocumentCard(
    doc: DeliveryRequestDocUi,
    deliveredQtyByGoodId: Map<Int, Double>,
    requestQtyByGoodId: Map<Int, Double>,
    itemsById: Map<Int, ItemDTO>,
    counterpartyChosen: Boolean,
    refQtyLineLabel: String,
    showQtyOutside: Boolean,
    onAction: (DeliveryRequestDocAction) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "№ ${doc.documentNumber}  ${doc.lines.firstOrNull()?.date?.take(10).orEmpty()}" +
                    if (doc.hasProcessingMark) "  (обработен)" else "",
                fontWeight = FontWeight.Bold,
            )
            doc.documentNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            doc.lines.forEach { line ->
                val goodId = line.itemId ?: 0
                val name = line.itemName ?: itemsById[goodId]?.name ?: "Стока $goodId"
                Row(
                    Modifier.fillMaxWidth()
                        .alpha(if (counterpartyChosen) 1f else 0.5f)
                        .pointerInput(line) { horizontalSwipePickGesture(line) { onAction(DeliveryRequestDocAction.PickLine(it)) } }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text("$refQtyLineLabel: ${fmtQty(line.quantity ?: 0.0)}", style = MaterialTheme.typography.bodySmall)
                    if (showQtyOutside) {
                        Text("В документа: ${fmtQty(deliveredQtyByGoodId[goodId] ?: 0.0)}", style = MaterialTheme.typography.bodySmall)
                        DeliveryQtyTickIcon(deliveryQtyTickForGood(goodId, deliveredQtyByGoodId, requestQtyByGoodId))
                    }
                }
            }
        }
    }
}

/** The open requests (orders) to link: a null list is still loading. */
@Composable
internal fun ReferenceDocumentsPickDialog(
    title: String,
    list: List<DeliveryRequestDocUi>?,
    error: String?,
    selected: MutableState<Set<Int>>,
    onConfirm: (List<DeliveryRequestDocUi>) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            when {
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text(error ?: "Няма документи.")
                else -> LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    items(list.size) { i ->
                        val doc = list[i]
                        val checked = doc.documentNumber in selected.value
                        val toggle = { selected.value = if (checked) selected.value - doc.documentNumber else selected.value + doc.documentNumber }
                        Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = checked, onCheckedChange = { toggle() })
                            Text(
                                "№ ${doc.documentNumber}  ${doc.lines.firstOrNull()?.date?.take(10).orEmpty()}  (${doc.lines.size} реда)" +
                                    if (doc.hasProcessingMark) "  обработен" else "",
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(list.orEmpty().filter { it.documentNumber in selected.value }) },
                enabled = selected.value.isNotEmpty(),
            ) { Text("Добави") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отказ") } },
    )
}
