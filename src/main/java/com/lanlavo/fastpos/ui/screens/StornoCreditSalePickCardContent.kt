/*
 * Renders the text body of one StornoCreditSalePickUi card as a padded column: sale number, date,
 * time, total, payment type, an optional invoice number and an arrow-prefixed settlement hint. The
 * caller's accent colour is used for the first four lines, while the payment line, invoice line
 * and hint take theme colours. It only reads fields of the sale and keeps no state, so it redraws
 * purely from its arguments.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

import java.util.Locale

@Composable
internal fun ColumnScope.StornoCreditSalePickCardContent(
    sale: StornoCreditSalePickUi,
    accentColor: Color,
) {
    Column(Modifier.padding(12.dp)) {
        Text(
            "Продажба № ${sale.documentNumber}",
            color = accentColor,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Дата: ${formatSaleDate(sale.docDate)}",
            color = accentColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Час: ${
                formatSaleTime(sale.userRealTime)
            }",
            color = accentColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // The total is formatted with two decimals under the Bulgarian locale's separator rules,
        // so 12.5 shows as 12 and 50 hundredths.
        Text(
            "Сума: ${String.format(Locale("bg"), "%.2f", sale.totalSum)}",
            color = accentColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A null, empty or whitespace-only payment name all fall through to a dash rather than
        // leaving the label blank.
        Text(
            "Плащане: ${sale.paymentTypeName?.trim()?.takeIf { it.isNotEmpty() } ?: "—"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // The invoice line appears only when hasInvoice is set; a null invoiceNumber then leaves
        // the label with nothing after it.
        if (sale.hasInvoice) {
            Text(
                "Ф-ра: ${sale.invoiceNumber.orEmpty()}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Hint colour follows the kind of document the sale settles into
        val flowColor = when {
            // Branch order sets priority: a complaint or reclamation sale gets secondary even if
            // invoiced, and a sale with both invoice and fiscal bon gets primary.
            sale.isComplaintReclamationKind -> MaterialTheme.colorScheme.secondary
            sale.hasInvoice -> MaterialTheme.colorScheme.primary
            sale.hasFiscalBon -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(
            "→ ${sale.postSettlementFlowHint}",
            color = flowColor,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
