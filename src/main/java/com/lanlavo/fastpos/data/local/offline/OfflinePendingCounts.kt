/*
 * Keeps, for each kind of pending offline outbox entry, how many are waiting, plus their sum.
 * Counts are built by grouping entries on their kind string and matching each OfflineOutboxKind
 * name, so absent kinds count as zero and unknown strings are dropped. decrementKind returns an
 * adjusted copy as one entry leaves the queue, so each instance is an immutable snapshot.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineOutboxKind

data class OfflinePendingCounts(
    val partners: Int = 0,
    val favorites: Int = 0,
    val deliveries: Int = 0,
    val sales: Int = 0,
    val storno: Int = 0,
    val settlements: Int = 0,
    val invoices: Int = 0,
    val creditNotes: Int = 0,
    val deliveryInvoices: Int = 0,
    val fiscalEcr: Int = 0,
    val creditNoteInvoices: Int = 0,
) {
    /**
     * Sums all eleven fields and is recomputed on every access.
     */
    val total: Int
        get() = partners + favorites + deliveries + sales + storno + settlements + invoices +
            creditNotes + deliveryInvoices + creditNoteInvoices + fiscalEcr

    /**
     * An unknown name, including one in the wrong case, makes valueOf throw, so this is returned
     * unchanged. Counts are floored at zero: with sales = 1, calling decrementKind("SALE") twice
     * leaves sales at 0.
     */
    fun decrementKind(kindName: String): OfflinePendingCounts {
        val kind = runCatching { OfflineOutboxKind.valueOf(kindName) }.getOrNull() ?: return this
        return when (kind) {
            OfflineOutboxKind.PARTNER -> copy(partners = (partners - 1).coerceAtLeast(0))
            OfflineOutboxKind.FAVORITE -> copy(favorites = (favorites - 1).coerceAtLeast(0))
            OfflineOutboxKind.DELIVERY -> copy(deliveries = (deliveries - 1).coerceAtLeast(0))
            OfflineOutboxKind.SALE -> copy(sales = (sales - 1).coerceAtLeast(0))
            OfflineOutboxKind.STORNO -> copy(storno = (storno - 1).coerceAtLeast(0))
            OfflineOutboxKind.SETTLEMENT -> copy(settlements = (settlements - 1).coerceAtLeast(0))
            OfflineOutboxKind.INVOICE -> copy(invoices = (invoices - 1).coerceAtLeast(0))
            OfflineOutboxKind.CREDIT -> copy(creditNotes = (creditNotes - 1).coerceAtLeast(0))
            OfflineOutboxKind.DELIVERY_INVOICE -> copy(
                deliveryInvoices = (deliveryInvoices - 1).coerceAtLeast(0),
            )
            OfflineOutboxKind.CREDIT_NOTE_INVOICE -> copy(
                creditNoteInvoices = (creditNoteInvoices - 1).coerceAtLeast(0),
            )
            OfflineOutboxKind.FISCAL_ECR -> copy(fiscalEcr = (fiscalEcr - 1).coerceAtLeast(0))
        }
    }

    companion object {
        /**
         * All counts are zero, so total is 0.
         */
        val ZERO = OfflinePendingCounts()

        /**
         * Looks up each enum name exactly, so keys that match no kind are ignored. For example,
         * {"SALE": 3, "X": 2} gives sales = 3 and total 3.
         */
        fun fromKindMap(map: Map<String, Int>): OfflinePendingCounts {
            fun n(kind: OfflineOutboxKind) = map[kind.name] ?: 0
            return OfflinePendingCounts(
                partners = n(OfflineOutboxKind.PARTNER),
                favorites = n(OfflineOutboxKind.FAVORITE),
                deliveries = n(OfflineOutboxKind.DELIVERY),
                sales = n(OfflineOutboxKind.SALE),
                storno = n(OfflineOutboxKind.STORNO),
                settlements = n(OfflineOutboxKind.SETTLEMENT),
                invoices = n(OfflineOutboxKind.INVOICE),
                creditNotes = n(OfflineOutboxKind.CREDIT),
                deliveryInvoices = n(OfflineOutboxKind.DELIVERY_INVOICE),
                fiscalEcr = n(OfflineOutboxKind.FISCAL_ECR),
                creditNoteInvoices = n(OfflineOutboxKind.CREDIT_NOTE_INVOICE),
            )
        }

        /**
         * An empty list yields all zeros, equal to ZERO.
         */
        fun fromPendingEntries(entries: List<OfflineOutboxEntity>): OfflinePendingCounts =
            fromKindMap(entries.groupingBy { it.kind }.eachCount())
    }
}
