package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.StoreDTO
import java.util.Locale
import kotlin.math.abs

/**
 * Rules for store stock quantities in the FastPOS sale flow.
 *
 * Quantities whose magnitude is below [DUST_THRESHOLD] are treated as zero; [forDisplay]
 * applies that rule.
 *
 * Work modes 0 and 1 use item quantity only. Other work modes are lot-tracked; in mode 4
 * an NA row is split only when every store lot of the item is NA.
 */
object StoreQuantityRules {

    /** Quantities smaller than this are treated as zero. */
    const val DUST_THRESHOLD = 0.001

    fun isMeaningful(qty: Double): Boolean = abs(qty) >= DUST_THRESHOLD

    fun forDisplay(qty: Double): Double = if (isMeaningful(qty)) qty else 0.0

    fun pricesEqual(a: Double?, b: Double?, eps: Double = 1e-6): Boolean =
        abs((a ?: 0.0) - (b ?: 0.0)) < eps

    /**
     * Locale.US keeps the decimal point a dot, so the key parses back in roundPrice and matches
     * across devices; 1.2345678 gives "1.234568".
     */
    fun priceKey(priceIn: Double?): String = "%.6f".format(Locale.US, priceIn ?: 0.0)

    fun roundPrice(priceIn: Double?): Double = priceKey(priceIn).toDoubleOrNull() ?: 0.0

    /** Lot group identity: lot id, trimmed lot name (NA when blank) and price key. */
    fun storeLotIdentityKey(lotId: Int?, lotName: String?, priceIn: Double?): String {
        val id = lotId ?: 0
        // Blank and null lot names both become NA, so they land in the same lot group.
        val name = (lotName ?: "").trim().ifBlank { "NA" }
        return "$id|$name|${priceKey(priceIn)}"
    }

    fun storeLotIdentityKey(lot: StoreDTO): String =
        storeLotIdentityKey(lot.lotId, lot.lot, lot.price)

    fun normalizeStoreMap(map: Map<Int, Double>): Map<Int, Double> =
        map.mapValues { forDisplay(it.value) }

    /**
     * Normalize lot rows: round price, clear dust quantities, drop empty lots,
     * merge duplicate (lot, price) groups.
     */
    fun normalizeStoreLots(lots: List<StoreDTO>): List<StoreDTO> {
        val cleaned = lots.mapNotNull { lot ->
            val qty = forDisplay(lot.quantity ?: 0.0)
            if (!isMeaningful(qty)) null
            else lot.copy(quantity = qty, price = roundPrice(lot.price))
        }
        // Price was already rounded to six decimals above, so rows differing only below that
        // precision merge into one group; the first row supplies every field but quantity.
        return cleaned
            .groupBy { storeLotIdentityKey(it) }
            .map { (_, group) ->
                val first = group.first()
                // Dust-only rows were dropped before grouping, but a group can still sum to dust
                // (0.6 and -0.5995 give 0.0005), so the merged total is cleared again and filtered
                // out.
                val mergedQty = forDisplay(group.sumOf { it.quantity ?: 0.0 })
                first.copy(quantity = mergedQty)
            }
            .filter { isMeaningful(it.quantity ?: 0.0) }
    }

    fun normalizeStoreLotsByItem(map: Map<Int, List<StoreDTO>>): Map<Int, List<StoreDTO>> =
        map.mapValues { (_, lots) -> normalizeStoreLots(lots) }
            .filterValues { it.isNotEmpty() }

    /** Sum a list of quantities and normalize float dust (item-level totals). */
    fun sumItemQuantities(quantities: Iterable<Double>): Double =
        forDisplay(quantities.sumOf { forDisplay(it) })

    /** Sum lot quantities for one item and normalize float dust. */
    fun lotsQuantitySum(lots: List<StoreDTO>): Double =
        sumItemQuantities(lots.map { it.quantity ?: 0.0 })

    /**
     * True when an NA row (lot id <= 1) in a lot-tracked work mode should be split across
     * store lots; in mode 4 only when all store lots of the item are NA.
     */
    fun shouldAutoSplitSaleRow(
        workMode: Int,
        rowLot: String,
        rowLotId: Int,
        storeLots: List<StoreDTO>
    ): Boolean {
        if (!isLotTrackedWorkMode(workMode)) return false
        // Only NA rows with lot id 0 or 1 are candidates; a named lot or a real lot id is never
        // split.
        if (!isNaLotName(rowLot) || rowLotId > 1) return false
        return when (workMode) {
            4 -> itemHasOnlyNaStoreLots(storeLots)
            else -> true
        }
    }

    fun isNaLotName(lotName: String?): Boolean {
        // Null, empty and whitespace-only names are NA, as is NA in any case.
        val name = lotName?.trim().orEmpty()
        return name.isEmpty() || name.equals("NA", ignoreCase = true)
    }

    fun normalizeStoreLotName(lotName: String?): String =
        lotName?.trim()?.takeIf { it.isNotBlank() } ?: "NA"

    /** Lot name suffix marking a quarantine lot. */
    const val QUARANTINE_LOT_SUFFIX: String = "-#"

    /**
     * The name is trimmed first, so a trailing space after "-#" still marks quarantine.
     */
    fun isQuarantineLot(lotName: String?): Boolean =
        normalizeStoreLotName(lotName).endsWith(QUARANTINE_LOT_SUFFIX)

    fun applyQuarantineSuffix(lotName: String?): String =
        "${normalizeStoreLotName(lotName)}$QUARANTINE_LOT_SUFFIX"

    fun withoutQuarantineLots(lots: List<StoreDTO>): List<StoreDTO> =
        lots.filterNot { isQuarantineLot(it.lot) }

    /** Normal lots first, quarantine (-#) lots last, each group ordered by [baseOrdered]. */
    fun orderLotsQuarantineLast(
        lots: List<StoreDTO>,
        baseOrdered: (List<StoreDTO>) -> List<StoreDTO>
    ): List<StoreDTO> {
        if (lots.isEmpty()) return emptyList()
        val normal = lots.filterNot { isQuarantineLot(it.lot) }
        val quarantine = lots.filter { isQuarantineLot(it.lot) }
        // With no quarantine lots the list is ordered once as a whole, instead of through an empty
        // second group.
        if (quarantine.isEmpty()) return baseOrdered(lots)
        return baseOrdered(normal) + baseOrdered(quarantine)
    }

    /** True when every stock row for this item is NA. */
    fun itemHasOnlyNaStoreLots(lots: List<StoreDTO>): Boolean =
        lots.isNotEmpty() && lots.all { isNaLotName(it.lot) }

    /**
     * True when the row has a tracked lot id or a named lot, the item has only NA lots,
     * or a store row matches the row's lot id, lot name and price.
     */
    fun rowLotResolvedForLotTrackedSale(
        rowLot: String,
        rowLotId: Int,
        rowPriceIn: Double?,
        storeLots: List<StoreDTO>
    ): Boolean {
        // A lot id above 1 is a tracked lot and counts as resolved without checking store rows.
        if (rowLotId > 1) return true
        if (!isNaLotName(rowLot)) return true
        if (itemHasOnlyNaStoreLots(storeLots)) return true
        val lotName = normalizeStoreLotName(rowLot)
        // Without a row price no store row can match, so an NA row with mixed store lots stays
        // unresolved.
        if (rowPriceIn != null) {
            storeLots.any { store ->
                val storeLotId = store.lotId ?: 1
                storeLotId == rowLotId &&
                    normalizeStoreLotName(store.lot).equals(lotName, ignoreCase = true) &&
                    pricesEqual(store.price, rowPriceIn)
            }.let { if (it) return true }
        }
        return false
    }

    /** True for an NA row (lot id <= 1) that doesn't resolve to a store lot. */
    fun shouldSkipRemainingLotSubtraction(
        rowLot: String,
        rowLotId: Int,
        rowPriceIn: Double?,
        storeLots: List<StoreDTO>
    ): Boolean {
        if (rowLotId > 1) return false
        if (!isNaLotName(rowLot)) return false
        return !rowLotResolvedForLotTrackedSale(rowLot, rowLotId, rowPriceIn, storeLots)
    }

    /**
     * Build normalized per-item quantity and lot maps from store rows.
     * @param lotIdPositiveOnly If true, only lots with id &gt; 0.
     */
    fun aggregateStoreRows(
        rows: List<StoreDTO>,
        lotIdPositiveOnly: Boolean = true
    ): Pair<Map<Int, Double>, Map<Int, List<StoreDTO>>> {
        val quantities = mutableMapOf<Int, Double>()
        val lots = mutableMapOf<Int, List<StoreDTO>>()

        // Rows without an item id map to 0 and are dropped with every other non-positive id.
        rows.groupBy { it.itemId ?: 0 }
            .filterKeys { it > 0 }
            .forEach { (itemId, itemRows) ->
                val normalized = normalizeStoreLots(itemRows)
                val total = sumItemQuantities(normalized.map { it.quantity ?: 0.0 })
                // An item whose lots net to dust gets no quantity entry rather than a zero.
                if (isMeaningful(total)) {
                    quantities[itemId] = total
                }
                // Lot lists still use all normalized rows for the total, so lots with id 0 or
                // below count in the quantity even when left out of the lot list.
                val filtered = if (lotIdPositiveOnly) {
                    normalized.filter { (it.lotId ?: 0) > 0 }
                } else {
                    normalized
                }
                if (filtered.isNotEmpty()) {
                    lots[itemId] = filtered
                }
            }

        return quantities to lots
    }

    /**
     * Every mode except 0 and 1, including negative values, is lot-tracked.
     */
    fun isLotTrackedWorkMode(workMode: Int): Boolean = workMode != 0 && workMode != 1
}
