/*
 * Collects one offline upload session's results: settled amount, account ranges keyed by outbox
 * kind or integer, issued invoice numbers, received invoice count.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import kotlin.ranges.IntRange

data class OfflineUploadSessionStats(
    val settledAmountBgn: Double = 0.0,
    val acctRanges: Map<OfflineOutboxKind, IntRange> = emptyMap(),
    val opAcctRanges: Map<Int, IntRange> = emptyMap(),
    val issuedInvoiceNumbers: List<String> = emptyList(),
    val receivedInvoiceCount: Int = 0
)
