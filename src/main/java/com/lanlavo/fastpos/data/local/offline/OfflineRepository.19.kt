package com.lanlavo.fastpos.data.local.offline

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Lookups over the offline outbox: pending invoice keys, sale invoice numbers, credit note
// metadata, delivery invoice keys, operation row parsing and time-range matching for a user filter.
class OfflineRepository(
    private val dao: OfflineDao,
    private val gson: Gson
) {
    companion object {
        const val KIND_INVOICE = "INVOICE"
        const val KIND_CREDIT_NOTE_INVOICE = "CREDIT_NOTE_INVOICE"
        const val KIND_DELIVERY_INVOICE = "DELIVERY_INVOICE"
        const val STATUS_SENT = "SENT"
    }

    // -----------------------------------------------------------------------
    // QUERY – pending documents in outbox
    // -----------------------------------------------------------------------

    /**
     * Returns the set of (operationType, documentNumber) pairs that are in the
     * outbox for the given kind.
     *
     * kind = "deliveries" → DELIVERY_INVOICE entries
     * any other kind      → INVOICE entries
     */
    suspend fun pendingInvoiceDocKeys(kind: String): Set<Pair<Int, Int>> = when (kind) {
        "deliveries" -> deliveryInvoiceKeys().keys
        else -> saleInvoiceKeys().keys
    }

    /**
     * Returns null when no INVOICE entry holds this pair. Entries already SENT are also searched.
     */
    suspend fun findPendingSaleInvoiceNumber(operationType: Int, documentNumber: Int): String? =
        saleInvoiceKeys()[operationType to documentNumber]

    /**
     * Removes the pending outbox entry that contains this (operationType, documentNumber).
     * If the entry contained multiple sales, the whole entry is still deleted.
     *
     * Returns `true` if a pending entry was found and deleted.
     */
    suspend fun removePendingSaleInvoice(operationType: Int, documentNumber: Int): Boolean {
        val outbox = dao.outboxByKinds(listOf(KIND_INVOICE))
        for (entity in outbox) {
            if (entity.status == STATUS_SENT) continue
            // Gson returns null for empty or "null" JSON, and such entries are skipped.
            val payload = gson.fromJson(entity.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                ?: continue
            if (payload.request.sales.any { it.operationType == operationType && it.documentNumber == documentNumber }) {
                // This deletes the whole entry, including any other sales it holds. Only the first
                // matching entry is removed.
                dao.deleteOutboxEntry(entity.id)
                return true
            }
        }
        return false
    }

    /** (operationType, documentNumber) → invoiceNumber for all INVOICE outbox entries. */
    private suspend fun saleInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = mutableMapOf<Pair<Int, Int>, String>()
        // Entries with status SENT are not skipped here, so their keys are returned too.
        for (entity in dao.outboxByKinds(listOf(KIND_INVOICE))) {
            val payload = gson.fromJson(entity.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                ?: continue
            val inv = payload.invoiceNumber
            for (sale in payload.request.sales) {
                // When two entries hold the same key, the later entry in DAO order overwrites the
                // earlier one.
                out[sale.operationType to sale.documentNumber] = inv
            }
        }
        return out
    }

    /**
     * (operationType, documentNumber) of the CN →
     * (generatedCreditNoteNumber, relatedInvoiceNumber?, relatedInvoiceDate?)
     * for all not yet sent CREDIT_NOTE_INVOICE outbox entries.
     */
    private suspend fun creditNoteInvoiceMetaByDoc(): Map<Pair<Int, Int>, Triple<String, String?, String?>> {
        val out = mutableMapOf<Pair<Int, Int>, Triple<String, String?, String?>>()
        for (entity in dao.outboxByKinds(listOf(KIND_CREDIT_NOTE_INVOICE))) {
            if (entity.status == STATUS_SENT) continue
            val payload =
                gson.fromJson(entity.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                    ?: continue
            val cn = payload.creditNoteNumber.trim()
            // A blank credit note number leaves its document without a key in the map.
            if (cn.isEmpty()) continue
            val cat = payload.request.creditNote
            // Blank related invoice values are stored as null rather than as empty strings.
            val relInv = payload.request.relatedInvoiceNumber.trim().takeIf { it.isNotEmpty() }
            val relInvDate = payload.request.relatedInvoiceDate?.trim()?.takeIf { it.isNotEmpty() }
            out[cat.operationType to cat.documentNumber] = Triple(cn, relInv, relInvDate)
        }
        return out
    }

    /** All invoice numbers currently in the pending outbox (invoices + credit notes). */
    private suspend fun collectPendingInvoiceNumbers(): Set<String> {
        val set = mutableSetOf<String>()
        for (entity in dao.outboxByKinds(listOf(KIND_INVOICE, KIND_CREDIT_NOTE_INVOICE))) {
            if (entity.status == STATUS_SENT) continue
            // Kinds other than these two add nothing to the set.
            when (entity.kind) {
                KIND_INVOICE -> {
                    val p = gson.fromJson(entity.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                        ?: continue
                    set.add(p.invoiceNumber)
                }
                KIND_CREDIT_NOTE_INVOICE -> {
                    val p =
                        gson.fromJson(
                            entity.payloadJson,
                            OfflineCreditNoteInvoiceOutboxPayload::class.java
                        )
                            ?: continue
                    set.add(p.creditNoteNumber)
                }
            }
        }
        return set
    }

    /** (operationType, documentNumber) → invoiceNumber for all DELIVERY_INVOICE outbox entries. */
    private suspend fun deliveryInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = mutableMapOf<Pair<Int, Int>, String>()
        for (entity in dao.outboxByKinds(listOf(KIND_DELIVERY_INVOICE))) {
            val payload = gson.fromJson(
                entity.payloadJson,
                CreateDeliveryInvoiceReceiptRequestDTO::class.java
            ) ?: continue
            // The delivery invoice number is trimmed, but the sale invoice number is stored as it
            // is.
            val inv = payload.invoiceNumber.trim()
            for (delivery in payload.deliveries) {
                out[delivery.operationType to delivery.documentNumber] = inv
            }
        }
        return out
    }

    // -----------------------------------------------------------------------
    // HELPERS
    // -----------------------------------------------------------------------

    private fun parseOperationRows(payloadJson: String): List<CreateOperationDTO> {
        // The TypeToken keeps the generic element type, so elements deserialize as
        // CreateOperationDTO and not as generic maps.
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        return gson.fromJson(payloadJson, type) as List<CreateOperationDTO>
    }

    private fun matchesUserRealTimeFilter(epochMs: Long, filter: OrdersUserRealTimeFilter): Boolean {
        val (urtFrom, urtTo) = OrdersUserRealTimeFilter.sqlRange(filter)
        // If either bound is null or blank, there is no time filter and every row matches.
        if (urtFrom.isNullOrBlank() || urtTo.isNullOrBlank()) return true
        return matchesUrtStringRange(epochMs, urtFrom, urtTo)
    }

    private fun matchesUrtStringRange(epochMs: Long, urtFrom: String, urtTo: String): Boolean {
        // Both bounds must match this pattern exactly, or parsing throws DateTimeParseException.
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val from = LocalDateTime.parse(urtFrom, fmt)
        val to = LocalDateTime.parse(urtTo, fmt)
        // The bounds are zone-less strings, so the timestamp is moved into the device's default
        // zone before comparing. A change of device zone changes which rows match.
        val t = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDateTime()
        // The range is half-open: a row exactly at `to` is excluded. With a `to` of 10:00:00, a
        // row at 09:59:59 matches and one at 10:00:00 does not.
        return !t.isBefore(from) && t.isBefore(to)
    }

}
