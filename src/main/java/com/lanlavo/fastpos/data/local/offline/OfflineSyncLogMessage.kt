/*
 * Turns one upload session's stats into a single comma-joined Bulgarian log line: object and
 * device (a dash when blank), settled amount, mode, per-kind number ranges ordered by upload
 * order, the issued invoice range and the received count. Invoice numbers are reduced to ten-digit
 * padded strings, both for sorting and for display.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import java.util.Locale

object OfflineSyncLogMessage {
    fun build(
        objectName: String,
        deviceName: String,
        mode: OfflineSyncLogMode,
        stats: OfflineUploadSessionStats,
        baseCurrencyCode: String,
    ): String {
        // Blank or whitespace-only currency codes fall back to EUR.
        val currency = baseCurrencyCode.trim().ifBlank { "EUR" }
        val parts = buildList {
            add("Обект: ${objectName.ifBlank { "—" }}")
            add("Устройство: ${deviceName.ifBlank { "—" }}")
            // Amounts at or below 0.0001, including negatives, leave the settled part out.
            if (stats.settledAmountBgn > 0.0001) {
                add("Отчетени: ${formatAmount(stats.settledAmountBgn)} $currency")
            }
            add("Режим: ${mode.labelBg}")
            stats.acctRanges.entries
                .sortedBy { it.key.uploadOrder }
                .forEach { (kind, range) ->
                    val label = RANGE_LABELS[kind] ?: return@forEach
                    add(
                        if (range.last > range.first) {
                            "$label: ${range.first} - ${range.last}"
                        } else {
                            "$label: ${range.first}"
                        }
                    )
                }
            issuedInvoiceRangeLabel(stats.issuedInvoiceNumbers)?.let { add(it) }
            if (stats.receivedInvoiceCount > 0) {
                add("Получени: ${stats.receivedInvoiceCount} бр.")
            }
        }
        return parts.joinToString(", ")
    }

    fun issuedInvoiceRangeLabel(numbers: List<String>): String? {
        val cleaned = numbers.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return null
        // Sorting on the padded form orders numerically: 99 becomes 0000000099 and sorts before
        // 100 (0000000100).
        val sorted = cleaned.sortedBy { padInvoiceNumber(it) }
        val first = padInvoiceNumber(sorted.first())
        val last = padInvoiceNumber(sorted.last())
        return if (first == last) {
            "Ф-ри и КИ: $first"
        } else {
            "Ф-ри и КИ: $first - $last"
        }
    }

    private val RANGE_LABELS = mapOf(
        OfflineOutboxKind.SALE to "Продажби",
        OfflineOutboxKind.CREDIT to "Кредитни",
        OfflineOutboxKind.DELIVERY to "Доставки",
        OfflineOutboxKind.STORNO to "Сторно",
    )

    fun padInvoiceNumber(value: String): String {
        val digits = value.filter { it.isDigit() }
        // Values with no digits stay as trimmed text.
        if (digits.isEmpty()) return value.trim()
        return when {
            // Longer numbers keep their last ten digits: 123456789012 gives 3456789012.
            digits.length >= 10 -> digits.takeLast(10)
            else -> digits.padStart(10, '0')
        }
    }

    private fun formatAmount(value: Double): String = String.format(Locale.US, "%.2f", value)
}
