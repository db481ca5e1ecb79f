/*
 * Checks two StoreQuantityRules functions. aggregateStoreRows turns raw store rows into per-item
 * quantities and per-item lots. shouldAutoSplitSaleRow decides, for a mode and a row's lot,
 * whether a sale row is split across the stock's lots.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.StoreDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stock rules that the sale rows and the stock cache rest on. */
class StoreQuantityRulesTest {

    @Test
    fun aggregateMergesSameLotAndPriceAndDropsDust() {
        // For item 7, lots " A " and "A" at prices 1e-7 apart merge into one lot of 2 + 3 = 5.0,
        // so lot names are trimmed and prices are matched loosely. Lot B's 0.0004 is dropped as
        // dust. Item 8 nets 0.6 - 0.5995 = 0.0005, which is dust too.
        val rows = listOf(
            StoreDTO(objectId = 1, itemId = 7, quantity = 2.0, price = 1.2000001, lot = " A ", lotId = 5),
            StoreDTO(objectId = 1, itemId = 7, quantity = 3.0, price = 1.2, lot = "A", lotId = 5),
            StoreDTO(objectId = 1, itemId = 7, quantity = 0.0004, price = 9.0, lot = "B", lotId = 6),
            StoreDTO(objectId = 1, itemId = 8, quantity = 0.6, price = 1.0, lot = "NA", lotId = 0),
            StoreDTO(objectId = 1, itemId = 8, quantity = -0.5995, price = 1.0, lot = "NA", lotId = 0),
        )
        val (quantities, lots) = StoreQuantityRules.aggregateStoreRows(rows)
        // Only item 7 is left. Item 8's tiny net leaves no entry at all rather than a zero.
        assertEquals(mapOf(7 to 5.0), quantities)
        assertEquals(1, lots.getValue(7).size)
        assertEquals(5.0, lots.getValue(7).single().quantity!!, 1e-9)
    }

    @Test
    fun naRowsSplitOnlyInLotTrackedModes() {
        val naOnly = listOf(StoreDTO(1, 7, 1.0, 1.0, lot = "NA", lotId = 1))
        val mixed = naOnly + StoreDTO(1, 7, 1.0, 1.0, lot = "L1", lotId = 9)
        // With the same mixed stock, mode 1 with lot NA does not split, and mode 2 with an empty
        // lot does. Mode 4 with lot NA splits only when every stock row is NA. Mode 2 with a real
        // lot L1 does not split.
        assertFalse(StoreQuantityRules.shouldAutoSplitSaleRow(1, "NA", 0, mixed))
        assertTrue(StoreQuantityRules.shouldAutoSplitSaleRow(2, "", 1, mixed))
        assertFalse(StoreQuantityRules.shouldAutoSplitSaleRow(4, "NA", 1, mixed))
        assertTrue(StoreQuantityRules.shouldAutoSplitSaleRow(4, "NA", 1, naOnly))
        assertFalse(StoreQuantityRules.shouldAutoSplitSaleRow(2, "L1", 1, mixed))
    }
}
