/*
 * Draws one row of an order-rule preview list as a lazy-list item: a numbered item name, then a
 * quantity-times-price line with its total. A divider follows each row.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.ui.viewmodel.OrderRulePreviewRow

import java.util.Locale

internal class OrderRowItemContent(
    private val items: List<OrderRulePreviewRow>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val row = items[index]
        val grossN = row.quantity * row.finalPrice
        // The discount is a percent, so quantity 2, price 10.00 and discount 15 give gross 20.00
        // and a total of 17.00.
        val lineTotal = grossN * (1.0 - row.finalDiscount / 100.0)
        // The breakdown with initial price and percent appears only above 0.01. Locale.US keeps a
        // dot as the decimal separator.
        val specialPriceText = if (row.finalDiscount > 0.01) {
            "${"%.3f".format(Locale.US, row.quantity)} \u0445 ${"%.2f".format(Locale.US, row.finalPrice)} ( ${"%.2f".format(Locale.US, row.initialPrice)} - ${"%.0f".format(Locale.US, row.finalDiscount)}% ) = ${"%.2f".format(Locale.US, lineTotal)}"
        } else {
            "${"%.3f".format(Locale.US, row.quantity)} \u0445 ${"%.2f".format(Locale.US, row.finalPrice)} = ${"%.2f".format(Locale.US, lineTotal)}"
        }
        Column(Modifier.fillMaxWidth()) {
            // Rows are numbered from one, so index 0 shows "1.".
            Text(
                "${index + 1}. ${row.itemName}",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                specialPriceText,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
    }
}
