/*
 * Draws one card for the open debt document at index in items, with a checkbox, the label and
 * number, the date and the open amount. Selection is kept in selectedDocs as a set of
 * (operationType, documentNumber) pairs. The checkbox reads that set, and a toggle built by
 * settlementDocCheckedChange writes it. A pointer handler built by settlementDocPointerHandler
 * gets the payment-dialog flags, the snackbar, the paid-amount prefill, the selection and the open
 * documents, so gestures on the card reach that shared state.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable internal fun SettlementDocItemContent(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
    items: List<OpenDebtDoc>,
    coroutineScope: CoroutineScope,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    paymentDialogPaidPrefill: MutableState<String>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>,
) { val doc = items[index]
            // Documents with the same type and number give equal pairs, so they share one checked
            // state.
            val key = doc.operationType to doc.documentNumber
            // Reading selectedDocs.value here makes the row recompose whenever the selection set
            // is replaced.
            val checked = key in selectedDocs.value
            // The handler is remembered per coroutineScope and doc, so it is not rebuilt on every
            // recomposition. pointerInput restarts its gesture block when the operation type or
            // document number changes.
            Card(modifier = Modifier.fillMaxWidth().pointerInput(doc.operationType, doc.documentNumber, remember(coroutineScope, doc) { settlementDocPointerHandler(doc, coroutineScope, postSaleHideListUntilPaymentDialog, postSalePaymentFlow, hadPaymentDialogSession, snackbarHostState, paymentDialogPaidPrefill, selectedDocs, openDocs, showPaymentDialog) }),
                colors = CardDefaults.cardColors()) {
                Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().heightIn(min = 62.dp).padding(horizontal = 6.dp, vertical = 8.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Keyed on the pair alone, so the toggle is rebuilt only when the row shows a
                    // different document.
                    val checkToggle = remember(key) { settlementDocCheckedChange(key, selectedDocs) }
                    Checkbox(checked = checked, onCheckedChange = checkToggle, modifier = androidx.compose.ui.Modifier.height(52.dp))
                    Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                        Text(opLabel(doc.operationType) + " " + doc.documentNumber, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                        // A null date is shown as a dash.
                        Text(doc.date ?: "-", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                    // Formats with two decimals in the default locale, so an open amount of 12.5
                    // shows as 12.50 or 12,50.
                    Text(String.format("%.2f", doc.openAmount), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
