/*
 * Shows one queued POS sale as a single small label line, cut with an ellipsis when it is too
 * long.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

@Composable
internal fun QueuedSaleLabel(entry: OrdersViewModel.PosQueuedSaleUi) {
    Text(
        text = "${entry.sequenceNumber}. ${entry.partnerName} (${entry.lineCount})",
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
