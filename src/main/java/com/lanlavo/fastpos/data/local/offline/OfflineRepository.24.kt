package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO

// Sale-payload repair logic, which matches sale rows against the local and server catalogs
// to fill in goods ids, prices and lot details.
class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        /**
         * Double-checked singleton; it keeps the application context so a short-lived context
         * passed in is not retained.
         */
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    private suspend fun repairSaleGoodIdsFromServerCatalog(
        rows: List<CreateOperationDTO>
    ): Pair<List<CreateOperationDTO>, String?> {
        val firstRow = rows.firstOrNull() ?: return rows to null
        // Only the first row's operation type is checked, so the whole batch is treated as a sale
        // of type 2 or 16.
        if (firstRow.operationType != 2 && firstRow.operationType != 16) {
            return rows to null
        }

        // A thrown call, an unsuccessful response or an empty catalog all return the rows
        // unchanged with no message.
        val items = runCatching { getApi().getItems(pageSize = 20000) }
            .getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
            ?.filterNot { it.deleted }
            .orEmpty()
        if (items.isEmpty()) {
            return rows to null
        }

        // The fresh server catalog also replaces the local cache before matching.
        OfflineMasterDataCache.writeItems(context, items)
        val itemsById = items.associateBy { it.id }
        // putIfAbsent keeps the first item listed for a barcode, so duplicate barcodes resolve to
        // the earliest item.
        val itemsByExplicitBarcode = buildMap<String, ItemDTO> {
            items.forEach { item ->
                listOfNotNull(item.barcode, item.barcode2, item.barcode3)
                    .mapNotNull { it.trim().takeIf { code -> code.isNotEmpty() } }
                    .forEach { putIfAbsent(it, item) }
            }
        }
        var changed = false
        val repairedRows = rows.map { row ->
            if (row.goodId in itemsById) return@map row
            val barcode = listOfNotNull(row.goodBarcode1, row.goodBarcode2, row.goodBarcode3)
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
            // Only the row's first non-empty barcode is tried; catalog1 matches case-insensitively
            // and is used only when no barcode hits.
            val serverItem = barcode?.let(itemsByExplicitBarcode::get)
                ?: row.goodCatalog1?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { catalog ->
                        items.firstOrNull { it.catalog1?.trim().equals(catalog, ignoreCase = true) }
                    }
            if (serverItem == null || serverItem.id == row.goodId) return@map row
            changed = true
            row.copy(goodId = serverItem.id)
        }

        // Validation stops at the first unresolved row and returns its message, with any repairs
        // already made.
        for (repairedRow in repairedRows) {
            val item = itemsById[repairedRow.goodId]
            val stockName = repairedRow.goodName?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: item?.name?.takeIf { it.isNotBlank() }
                ?: "ID ${repairedRow.goodId}"

            if (item == null) {
                return repairedRows to
                    "Стока „$stockName“ (ID ${repairedRow.goodId}) липсва в Microinvest. " +
                    "Обновете каталога в приложението или коригирайте стоката в Склад Pro."
            }

            val vatRatePercent = item.vatRatePercent
            // A rate of 0 or 0.0001 counts as missing unless vatGroup is set.
            val hasSupportedVatGroup = (vatRatePercent != null && vatRatePercent > 0.0001) ||
                !item.vatGroup.isNullOrBlank()
            if (!hasSupportedVatGroup) {
                return repairedRows to
                    "На стока „$stockName“ (ID ${repairedRow.goodId}) липсва ДДС група в Microinvest. " +
                    "Задайте данъчна група в Склад Pro и опитайте отново."
            }
        }

        // When no row changed, the caller gets back the same list it passed in.
        return (if (changed) repairedRows else rows) to null
    }

    private fun repairSalePayloadFromLocalCatalog(
        rows: List<CreateOperationDTO>,
        lotsByItemOverride: Map<Int, List<StoreDTO>>? = null
    ): List<CreateOperationDTO> {
        val firstRow = rows.firstOrNull() ?: return rows
        if (firstRow.operationType != 2 && firstRow.operationType != 16) {
            return rows
        }

        val workMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getInt("work_mode", 0)
        val itemsById = OfflineMasterDataCache.readItems(context).associateBy { it.id }
        val lotsByItem = lotsByItemOverride ?: OfflineMasterDataCache.readStoreLotsByItem(context)
        return rows.map { row -> repairSaleRowFromLocalCatalog(row, workMode, itemsById, lotsByItem) }
    }

    private fun repairSaleRowFromLocalCatalog(
        row: CreateOperationDTO,
        workMode: Int,
        itemsById: Map<Int, ItemDTO>,
        lotsByItem: Map<Int, List<StoreDTO>>
    ): CreateOperationDTO {
        // Lots with null or zero quantity are dropped; other modes still see the full list as the
        // third argument.
        val lots = lotsByItem[row.goodId].orEmpty().filter { (it.quantity ?: 0.0) > 1e-9 }
        // Work modes 0 and 1 pick a stocked lot by price; other modes resolve the lot against the server lots.
        val bestLot = if (workMode == 0 ||
            workMode == 1
        ) {
            // A lot whose price is within 1e-6 of priceIn wins, otherwise the first stocked lot.
            lots.firstOrNull { kotlin.math.abs((it.price ?: 0.0) - row.priceIn) < 1e-6 } ?: lots.firstOrNull()
        } else {
            findServerLotForSaleRepair(row, lots, lotsByItem[row.goodId].orEmpty())
        }

        if (bestLot != null) {
            val lotSellingPrice = bestLot.price ?: 0.0
            val repairedPriceRow = if (kotlin.math.abs(row.priceIn - lotSellingPrice) > 1e-6) {
                row.copy(priceIn = lotSellingPrice)
            } else {
                row
            }
            if (workMode == 0 ||
                workMode == 1
            ) {
                // Modes 0 and 1 send no lot text, and lotId falls back to 1 when null.
                return repairedPriceRow.copy(lot = "", lotId = bestLot.lotId ?: 1)
            }
            // Lot details already on the row are kept; the lot only fills the gaps, with "NA" and
            // 1 as defaults.
            return repairedPriceRow.copy(
                lot = bestLot.lot?.trim()?.takeIf { it.isNotBlank() } ?: "NA",
                lotId = bestLot.lotId?.takeIf { it > 0 } ?: 1,
                lotEndDate = row.lotEndDate ?: bestLot.endDate,
                lotSerialNo = row.lotSerialNo ?: bestLot.serialNumber,
                lotProductionDate = row.lotProductionDate ?: bestLot.productionDate,
                storageLocation = row.storageLocation ?: bestLot.storageLocation
            )
        }

        if (workMode != 0 &&
            workMode != 1
        ) {
            return row
        }

        // A zero price is kept; a positive one is replaced by the last delivery price, or the
        // item's priceIn.
        val priceRepairedRow = if (row.priceIn > 1e-9) {
            val lastDeliveryPriceIn = itemsById[row.goodId]?.lastDeliveryPriceIn?.takeIf { it > 1e-9 }
                ?: itemsById[row.goodId]?.priceIn?.takeIf { it > 1e-9 }
            if (lastDeliveryPriceIn != null && kotlin.math.abs(row.priceIn - lastDeliveryPriceIn) > 1e-6) {
                row.copy(priceIn = lastDeliveryPriceIn)
            } else {
                row
            }
        } else {
            row
        }
        // Clears an "NA" placeholder so modes 0 and 1 never send lot text.
        return if (priceRepairedRow.lot?.trim()?.equals("NA", ignoreCase = true) == true) {
            priceRepairedRow.copy(lot = "", lotId = priceRepairedRow.lotId?.takeIf { it > 0 } ?: 1)
        } else {
            priceRepairedRow
        }
    }

}
