package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.ExpiringLotReportRowDTO
import com.lanlavo.fastpos.data.model.ExpiringLotsReportDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.StockReportDTO
import com.lanlavo.fastpos.data.model.StockReportRowDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.util.OperationDocumentTotals
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class OfflineRepository private constructor(private val context: Context) {

    private val dao: OfflineDao = LocalDatabase.get(context).offlineDao()

    /** Intrari din outbox netrimise (status != SENT), create dupa syncAfterEpochMs cand acesta e > 0. */
    private suspend fun buildLocalRecapitulationReportOutboxEntries(
        syncAfterEpochMs: Long,
        kinds: Array<OfflineOutboxKind>
    ): List<OfflineOutboxEntity> {
        // Each kind is queried separately and results are concatenated in array order, so a
        // repeated kind yields duplicate entries.
        val raw = kinds.flatMap { kind -> dao.outboxByKinds(listOf(kind.name)) }
        // A syncAfterEpochMs of zero or less turns off the time cutoff, leaving only the
        // unsent-status filter.
        return raw
            .filter { ent ->
                ent.status != "SENT" &&
                    (syncAfterEpochMs <= 0L || ent.createdAtEpochMs >= syncAfterEpochMs)
            }
    }

    private fun buildLocalRecapitulationReportDocAgg(
        objectId: Int,
        entries: List<OfflineOutboxEntity>
    ): Pair<Int, Double> {
        val grandTotals = entries.mapNotNull { ent ->
            val rows = parseOperationRows(ent.payloadJson)
            if (rows.isNullOrEmpty()) return@mapNotNull null
            val first = rows.first()
            // Only the first row's objectId decides the document's object; an objectId of zero or
            // less keeps every document.
            if (objectId > 0 && first.objectId != objectId) return@mapNotNull null
            documentTotalFromRows(rows)
        }
        // Returns the document count and the sum of their totals; with no matching entries this is
        // (0, 0.0).
        return grandTotals.size to grandTotals.sum()
    }

    suspend fun buildLocalStockReport(
        objectId: Int,
        searchQuery: String?,
        onlyPositive: Boolean
    ): StockReportDTO {
        val storeMap = OfflineMasterDataCache.readStoreMap(context)
        val items = OfflineMasterDataCache.readItems(context)
        // An objectId with no matching location falls back to price group 0.
        val priceGroup = OfflineMasterDataCache.readLocations(context).find { it.id == objectId }?.priceGroup ?: 0
        val qn = searchQuery?.trim()?.lowercase().orEmpty()

        val rows = items.mapNotNull { item ->
            val quantity = storeMap[item.id] ?: 0.0
            // The 0.0001 tolerance treats tiny floating-point leftovers as empty stock.
            if (onlyPositive && quantity <= 0.0001) return@mapNotNull null
            if (qn.isNotEmpty()) {
                val blob = listOf(
                    item.name,
                    item.code,
                    item.barcode,
                    item.barcode2,
                    item.barcode3,
                    item.catalog1
                ).joinToString(" ").lowercase()
                if (!blob.contains(qn)) return@mapNotNull null
            }
            val unitPrice = item.catalogSalePriceForObjectPriceGroup(priceGroup)
            val stockValue = OperationDocumentTotals.roundMoney(quantity * unitPrice)
            StockReportRowDTO(
                itemId = item.id,
                itemCode = item.code,
                itemBarcode = item.barcode,
                itemName = item.name,
                itemUnit = item.measure,
                stockQuantity = quantity,
                unitPrice = unitPrice,
                stockValue = stockValue
            )
        }.sortedBy { it.itemName?.lowercase() }

        // Each row is already rounded, and the sum is rounded again so the total does not carry
        // floating-point drift.
        val totalValue = OperationDocumentTotals.roundMoney(rows.sumOf { it.stockValue })
        return StockReportDTO(
            objectId = objectId,
            totalValue = totalValue,
            rows = rows
        )
    }

    suspend fun buildLocalExpiringLotsReport(objectId: Int, searchQuery: String?): ExpiringLotsReportDTO {
        val lotsByItem = OfflineMasterDataCache.readStoreLotsByItem(context)
        val items = OfflineMasterDataCache.readItems(context)
        return buildExpiringLotsFromStoreLots(objectId, lotsByItem, items, searchQuery)
    }

    fun buildExpiringLotsFromStoreLots(
        objectId: Int,
        lotsByItem: Map<Int, List<StoreDTO>>,
        items: List<ItemDTO>,
        searchQuery: String?
    ): ExpiringLotsReportDTO {
        val itemMap = items.associateBy { it.id }
        val qn = searchQuery?.trim()?.lowercase().orEmpty()
        val flat = lotsByItem.flatMap { (itemId, lots) ->
            val item = itemMap[itemId] ?: return@flatMap emptyList()
            lots.mapNotNull { s ->
                val q = s.quantity ?: 0.0
                if (q <= 0.0001) return@mapNotNull null
                // A lot with no objectId is kept for any requested object.
                val lobOk = objectId <= 0 || s.objectId == null || s.objectId == objectId
                if (!lobOk) return@mapNotNull null
                if (qn.isNotEmpty()) {
                    val blob = listOf(item.name, item.code, item.barcode, s.lot, s.serialNumber, s.storageLocation)
                        .joinToString(" ")
                        .lowercase()
                    if (!blob.contains(qn)) return@mapNotNull null
                }
                ExpiringLotReportRowDTO(
                    itemId = itemId,
                    itemCode = item.code,
                    itemName = item.name,
                    itemUnit = item.measure,
                    lot = s.lot,
                    lotEndDate = s.endDate,
                    serialNumber = s.serialNumber,
                    lotDate = s.productionDate,
                    storageLocation = s.storageLocation,
                    stockQuantity = q
                )
            }
        }
        val sorted = flat.sortedWith(
            compareBy(
                { parseLotEndDateSortKey(it.lotEndDate) },
                { it.itemName?.lowercase().orEmpty() },
                { expiringLotDisplayLabel(it.lot).lowercase() }
            )
        )
        return ExpiringLotsReportDTO(objectId = objectId, rows = sorted)
    }

    private fun parseLotEndDateSortKey(raw: String?): Long {
        // Blank or unparseable end dates map to Long.MAX_VALUE, so those lots sort after every
        // dated lot.
        if (raw.isNullOrBlank()) return Long.MAX_VALUE
        // Keeps only the yyyy-MM-dd prefix, so a value carrying a time part still parses as a
        // date.
        val day = raw.trim().take(10)
        return runCatching {
            LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrElse { Long.MAX_VALUE }
    }

    private fun expiringLotDisplayLabel(raw: String?): String {
        val t = raw?.trim().orEmpty()
        // Blank and "NA" lot values get the same label, so they sort together.
        if (t.isEmpty() || t.equals("NA", ignoreCase = true)) return "NA"
        return t
    }

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
        /**
         * Double-checked locking creates one instance. The application context is stored so no
         * shorter-lived context is held.
         */
        fun get(context: Context): OfflineRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
        }
    }
}
