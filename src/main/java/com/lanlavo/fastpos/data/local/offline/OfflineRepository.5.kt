package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastpos.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastpos.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO

class OfflineRepository private constructor(private val context: Context) {

    val dao: OfflineDao = OfflineDatabase.get(context).offlineDao()
    private val gson = Gson()

    suspend fun enqueueFiscalEcrReceipt(request: RecordEcrReceiptRequestDTO) {
        OfflineFiscalSourceReceiptCache.saveFromEcrRecord(context, request)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "FISCAL_ECR",
                operationType = request.operationType,
                clientAcct = request.documentNumber,
                payloadJson = gson.toJson(request)
            )
        )
    }

    /**
     * Recibo fiscal de origen local: primero la caché, luego el outbox FISCAL_ECR en BD.
     */
    suspend fun localFiscalSourceReceipt(
        operationType: Int,
        documentNumber: Int
    ): FiscalSourceReceiptDTO? {
        if (documentNumber <= 0) return null
        OfflineFiscalSourceReceiptCache.read(context, operationType, documentNumber)?.let {
            return it
        }
        // Fallback when the cache misses: the first FISCAL_ECR row whose payload parses, matches
        // the document number and a compatible operation type, and has a positive receiptId wins.
        val rows = dao.outboxByKinds(listOf("FISCAL_ECR"))
        for (row in rows) {
            val parsed = runCatching {
                gson.fromJson(row.payloadJson, RecordEcrReceiptRequestDTO::class.java)
            }.getOrNull() ?: continue
            if (parsed.documentNumber != documentNumber) continue
            if (!OfflineFiscalSourceReceiptCache.saleOperationTypesCompatible(
                    parsed.operationType,
                    operationType
                )
            ) {
                continue
            }
            if (parsed.receiptId <= 0L) continue
            val source = OfflineFiscalSourceReceiptCache.fiscalSourceFromEcrRecord(parsed)
            // Saved to the cache so the next lookup skips this scan.
            OfflineFiscalSourceReceiptCache.save(context, source)
            return source
        }
        return null
    }

    suspend fun enqueueDeliveryInvoice(request: CreateDeliveryInvoiceReceiptRequestDTO) {
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "DELIVERY_INVOICE",
                operationType = 1,
                clientAcct = request.deliveries.firstOrNull()?.documentNumber ?: 0,
                payloadJson = gson.toJson(request)
            )
        )
    }

    suspend fun enqueueInvoice(request: CreateInvoiceRequestDTO): String {
        for (sale in request.sales) {
            // If any sale already has a pending invoice number, that number is returned and
            // nothing is enqueued, so a retried request does not use up a second number.
            findPendingSaleInvoiceNumber(sale.operationType, sale.documentNumber)?.let {
                return it
            }
        }
        // A number is allocated only when none of the sales has a pending one.
        val nextNumber = allocateNextInvoiceNumber(request.objectId)
        val payload = OfflineInvoiceOutboxPayload(request, nextNumber)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "INVOICE",
                operationType = 0,
                clientAcct = 0,
                payloadJson = gson.toJson(payload)
            )
        )
        return nextNumber
    }

    suspend fun findPendingCreditNoteInvoiceNumber(creditNoteDocumentNumber: Int): String? {
        if (creditNoteDocumentNumber <= 0) return null
        val rows = dao.outboxByKinds(listOf("CREDIT_NOTE_INVOICE"))
            .filter { it.status != "SENT" }
        for (row in rows) {
            if (row.clientAcct == creditNoteDocumentNumber) {
                val payload = gson.fromJson(
                    row.payloadJson,
                    OfflineCreditNoteInvoiceOutboxPayload::class.java
                ) ?: continue
                // Blank numbers are skipped; the returned number is trimmed.
                if (payload.creditNoteNumber.trim().isNotEmpty()) {
                    return payload.creditNoteNumber.trim()
                }
            }
        }
        return null
    }

    suspend fun enqueueCreditNoteInvoice(request: CreateCreditNoteRequestDTO): String {
        val creditNoteDocumentNumber = request.creditNote.documentNumber
        // Reusing the pending number makes a repeated call for the same credit note return the
        // same number without adding a second row.
        findPendingCreditNoteInvoiceNumber(creditNoteDocumentNumber)?.let { return it }
        val nextNumber = allocateCreditNoteInvoiceNumber(
            request.objectId,
            request.relatedInvoiceNumber
        )
        val payload = OfflineCreditNoteInvoiceOutboxPayload(request, nextNumber)
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "CREDIT_NOTE_INVOICE",
                operationType = 0,
                clientAcct = request.creditNote.documentNumber,
                payloadJson = gson.toJson(payload)
            )
        )
        return nextNumber
    }

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // Double-checked locking with @Volatile builds one instance. It keeps the
                // application context, so an Activity passed in is never held.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }
}
