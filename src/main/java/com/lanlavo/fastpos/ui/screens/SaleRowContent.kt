/*
 * Draws one selectable sale row inside a card: a checkbox, a text column with the operation label,
 * the document time and, for received sales, the invoice number, then the total on the right. The
 * row keeps no state of its own. The caller supplies checked and received, and the checkbox is
 * given a toggle that is tied to the shared set of selected keys.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

/**
 * key identifies this sale within selectedKeys; checked is shown as given and is not read back
 * from that set here.
 */
internal class SaleRowContent(
    private val received: Boolean,
    private val checked: Boolean,
    private val key: Pair<Int, Int>,
    private val sale: UninvoicedSaleDTO,
    private val selectedKeys: MutableState<Set<Pair<Int, Int>>>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Already invoiced sales cannot be selected.
            val onToggle = remember(received, key) { SelectedKeyToggle(received, key, selectedKeys) }
            // The toggle is remembered per received and key, so a row that is reused for another
            // sale builds a new one.
            Checkbox(checked = checked, onCheckedChange = onToggle, enabled = !received)
            // Weight 1f lets the text column take all the width left after the checkbox and the
            // total, which pushes the total to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Received rows use the muted variant colour for the label and the total, which
                // sets them apart from rows that can still be selected.
                Text(
                    text = operationLabel(operationType = sale.operationType, documentNumber = sale.documentNumber),
                    color = if (received) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // The document date is passed as the fallback beside the user time.
                Text(
                    text = formatDocDateTime(userRealTime = sale.userRealTime, fallback = sale.docDate),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (received) {
                    // A null invoice number becomes empty, and an empty or blank one is shown as a
                    // dash after the label.
                    val seq = sale.receivedInvoiceNumber.orEmpty()
                    Text(
                        text = "Фактура № " + seq.ifBlank { "—" },
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // With no locale given, the device default decides the decimal separator, so 12.5
            // shows as 12.50 or 12,50.
            Text(
                text = String.format("%.2f", sale.docTotal),
                color = if (received) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
