/*
 * Builds a fiscal sale document from two rows at different VAT rates with a 10 % document
 * discount. It checks the per-group unit prices, the number of VAT groups, the single payment and
 * the detail text. The cap passed equals the document discount, so the full 10 % applies.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The fiscal receipt built from a discounted order: one sale line per VAT group, paid in full. */
class FiscalSaleDocumentBuilderTest {

    /**
     * The item carries no prices, so only the row's own quantity, priceOut and vatRatePercent feed
     * the builder.
     */
    private fun row(id: Int, name: String, qty: Double, price: Double, vat: Double) = OrderRow(
        ItemDTO(
            id = id, code = "A$id", barcode = null, name = name, measure = "бр.",
            priceOut1 = null, priceOut2 = null, priceOut3 = null, priceOut4 = null, priceOut5 = null,
            priceOut6 = null, priceOut7 = null, priceOut8 = null, priceOut9 = null, priceOut10 = null,
            priceIn = null, groupId = null,
        ),
        quantity = qty, priceOut = price, vatRatePercent = vat,
    )

    @Test
    fun discountedOrderSplitsIntoVatGroupLinesThatSumToThePayment() {
        val config = FiscalDeviceConfig(FiscalBrand.DATECS, "datecs_fp_700x", FiscalCommunicationType.LAN, "127.0.0.1:3999")
        val rows = listOf(row(1, "Хляб", 2.0, 1.25, 20.0), row(2, "Витамини", 1.0, 10.0, 9.0))

        // 10 % off: 2.25 in the 20 % group and 9.00 in the 9 % group.
        val doc = FiscalSaleDocumentBuilder.build(config, rows, documentDiscountPercent = 10.0, maxDiscountPercent = 10.0, vatIncluded = true, documentNumber = 7)

        // 2 x 1.25 = 2.50 less 10 % gives 2.25, and 10.00 less 10 % gives 9.00. The bread line's
        // unit price is therefore the whole group's net amount, with the quantity folded in.
        assertEquals(listOf("2.25", "9.00"), doc.lines.map { it.unitPrice.toPlainString() })
        assertEquals(2, doc.lines.map { it.vatGroup }.toSet().size)
        // The one payment equals the sum of the lines, 2.25 + 9.00 = 11.25, so the receipt is paid
        // in full.
        assertEquals(BigDecimal("11.25"), doc.payments.single().amount)
        val text = doc.detailTextLines.joinToString("\n")
        assertTrue(text, text.contains("Хляб") && text.contains("Витамини") && text.contains("Общо: 11.25"))
    }
}
