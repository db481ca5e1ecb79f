package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class OfflineRepository private constructor(private val context: Context) {

    private val gson = Gson()

    private val dao: OfflineDao = OfflineDatabase.get(context).offlineDao()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The check is repeated inside the lock so two threads cannot both create an
                // instance. Keeping only the application context avoids holding an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    // userRealTime ("yyyy-MM-dd HH:mm:ss") эсвэл documentDate-ийн өдрийн эхлэлээс epoch ms; олдохгүй бол 0.
    private fun documentMetaEpochMs(doc: SaleDocumentMetaDTO): Long {
        val userRealTime = doc.userRealTime?.trim().orEmpty()
        if (userRealTime.isNotEmpty()) {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val epochMs = runCatching {
                // Accepts an ISO form with 'T' and fractional seconds by turning 'T' into a space
                // and cutting to the 19 characters the pattern expects.
                LocalDateTime.parse(userRealTime.replace('T', ' ').take(19), formatter)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull()
            // An unparsable or non-positive time falls through to the start of documentDate.
            if (epochMs != null && epochMs > 0L) return epochMs
        }
        val day = doc.documentDate?.trim()?.take(10).orEmpty()
        if (day.length >= 10) {
            return runCatching {
                LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrDefault(0L)
        }
        return 0L
    }

    suspend fun localPartnerSaleOperationsForStorno(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): List<OperationDTO> {
        // SENT биш SALE мөрүүдийг л авна.
        val outbox = dao.outboxByKinds(listOf("SALE")).filter { it.status != "SENT" }
        val partnerById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        val locationById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val out = mutableListOf<OperationDTO>()
        for (e in outbox) {
            val rows = parseOperationRows(e.payloadJson)
            if (rows.isNullOrEmpty()) continue
            val d = rows.first().date.take(10)
            // This compares strings, which orders correctly only because both sides are
            // "yyyy-MM-dd"; both bounds are inclusive.
            if (d < dateFrom || d > dateTo) continue
            val first = rows.first()
            val pid = first.partnerId
            if (pid == null || pid != partnerId) continue
            if (objectId > 0 && first.objectId != objectId) continue
            // A positive type on the outbox entry wins over the first row's; only codes 2 and 16
            // are kept.
            val opCode = (e.operationType.takeIf { it > 0 } ?: first.operationType)
            if (opCode != 2 && opCode != 16) continue
            // The entry is skipped when neither the entry nor its first row gives an account.
            val acct = e.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
            // Line numbers restart at 1 for each outbox entry.
            var line = 0
            for (row in rows) {
                line++
                val pn = row.partnerId?.let { partnerById[it]?.company }
                val on = locationById[row.objectId]?.name
                out += toOperationDto(row, acct, line, pn, on, e.createdAtEpochMs)
            }
        }
        return out
    }

    suspend fun localSalesForInvoiceNumber(invoiceNumber: String): List<InvoiceSaleRefDTO> {
        val key = normalizeInvoiceNumberForMatch(invoiceNumber)
        if (key.isEmpty()) return emptyList()
        return saleInvoiceKeys()
            .filterValues { normalizeInvoiceNumberForMatch(it) == key }
            .keys
            .map { (type, doc) -> InvoiceSaleRefDTO(type, doc) }
            .distinctBy { it.operationType to it.documentNumber }
            .sortedBy { it.documentNumber }
    }

    private fun normalizeInvoiceNumberForMatch(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        val n = t.toLongOrNull()
        // Numeric invoice numbers are zero-padded to ten digits so differently padded inputs
        // match, e.g. "123" and "0000000123" both become "0000000123". Zero, negative or
        // non-numeric values only get trimmed.
        return if (n != null && n > 0L) String.format(Locale.US, "%010d", n) else t
    }

    suspend fun localInvoicedSaleKeys(): Map<Pair<Int, Int>, String> = saleInvoiceKeys()

    /**
     * FISCAL_ECR мөрүүдээс фискал бонтой борлуулалтын (төрөл, дугаар) түлхүүрүүдийг гаргана.
     */
    suspend fun localFiscalBonSaleKeys(): Set<Pair<Int, Int>> {
        return buildSet {
            dao.outboxByKinds(listOf("FISCAL_ECR")).forEach { e ->
                val body = runCatching { gson.fromJson(e.payloadJson, RecordEcrReceiptRequestDTO::class.java) }.getOrNull() ?: return@forEach
                // Receipts without a positive document number and receipt id are ignored.
                if (body.documentNumber <= 0 || body.receiptId <= 0L) return@forEach
                add(body.operationType to body.documentNumber)
            }
        }
    }

    suspend fun localFiscalBonSaleAccts(): Set<Int> =
        localFiscalBonSaleKeys().map { it.second }.toSet() + OfflineFiscalSourceReceiptCache.cachedSaleDocumentNumbers(context)
}
