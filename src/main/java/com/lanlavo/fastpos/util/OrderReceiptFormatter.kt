package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.ThermalEscPosProfile
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object OrderReceiptFormatter {
    /** Дали при печат на фактура се печата мярката. */
    const val INVOICE_PRINT_INCLUDE_MEASURE: Boolean = false
    private val cp1251 by lazy { Charset.forName("windows-1251") }

    /** Текуща code page за ESC/POS текст, отделно за всяка нишка. */
    private val escPosCodePageTls = ThreadLocal.withInitial { "CP1251_DATECS" }

    fun <T> withEscPosSettings(
        protocol: String,
        codePage: String,
        block: () -> T
    ): T {
        val prevCp = escPosCodePageTls.get() ?: "CP1251_DATECS"
        escPosCodePageTls.set(ThermalEscPosProfile.normalizeCodePage(codePage))
        try {
            return block()
        } finally {
            escPosCodePageTls.set(prevCp)
        }
    }

    private fun currentCodePage(): String = escPosCodePageTls.get() ?: "CP1251_DATECS"

    private fun escInit(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
        // ESC t n — Select character code table
        val cp = ThermalEscPosProfile.escTCodePage(currentCodePage())
        runCatching { bos.write(byteArrayOf(0x1B, 0x74, cp.coerceIn(0, 255).toByte())) }
    }

    private fun escAlign(bos: ByteArrayOutputStream, center: Boolean) {
        bos.write(byteArrayOf())
    }

    private fun escAlignRight(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
    }

    private fun escCharSizeNormal(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
    }

    private fun lineCp1251(bos: ByteArrayOutputStream, s: String) {
        val safe = s.trimEnd()
        val code = currentCodePage()

        bos.write(ThermalEscPosProfile.encode(safe, code))
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
    }

    /** Промо ред в края на печата. */
    private fun appendPromoFooter(bos: ByteArrayOutputStream) {
        escCharSizeNormal(bos)
        escAlign(bos, center = true)
        lineCp1251(bos, "FastPOS for Microinvest")
        escAlign(bos, center = false)
    }

    private fun lineCp1251SumLarge(bos: ByteArrayOutputStream, s: String) {
        lineCp1251(bos, s)
    }

    private fun lineCp1251TitleChr20Centered(bos: ByteArrayOutputStream, s: String) {
        val safe = s.trimEnd()
        escAlign(bos, center = true)
        bos.write(ThermalEscPosProfile.encode(safe, currentCodePage()))
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
        // Нулирай подравняването след реда (следващи редове да са по-ляво).
        escAlign(bos, center = false)
    }

    private fun fmtMoney(v: Double): String =
        String.format(Locale.US, "", v)

    private fun fmtSignedMoney(v: Double): String {
        val abs = kotlin.math.abs(v)
        val s = fmtMoney(abs)
        return if (v < -0.0001) "-$s" else s
    }

    private fun fmtQty(q: Double): String =
        String.format(Locale.US, "", q)

    private fun prefer2(primary2: String?, primary: String?): String? {
        val p2 = primary2?.trim()
        if (!p2.isNullOrEmpty()) return p2
        val p1 = primary?.trim()
        if (!p1.isNullOrEmpty()) return p1
        return null
    }

    private fun dashIfBlank(s: String?): String = s?.trim().orEmpty()

    private fun fmtInvoiceDate(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

    private fun writeCenteredLines(bos: ByteArrayOutputStream, layout: LineLayout, lines: List<String>) {
        for (raw in lines) {
            val parts = layout.chunkToWidth(raw)
            for (part in parts) {
                lineCp1251(bos, layout.centerInWidth(part))
            }
        }
    }

    private fun writeLeftLines(bos: ByteArrayOutputStream, layout: LineLayout, prefix: String, value: String?) {
        val wrapped = layout.wrapName(prefix, dashIfBlank(value))
        for (ln in wrapped) {
            lineCp1251(bos, ln)
        }
    }

    private fun writeCreditNoteHeader(
        bos: ByteArrayOutputStream,
        layout: LineLayout,
        registration: RegistrationDTO?,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerTaxNo: String?,
        partnerCity: String?,
        partnerAddress: String?,
        partnerMol: String?,
        creditNoteNumber: String,
        creditNoteDate: LocalDate,
        relatedInvoiceNumber: String,
        relatedInvoiceDate: LocalDate,
        invoiceCopyLabel: String,
    ) {
        escAlign(bos, center = false)
        if (registration != null) {
            val header = listOfNotNull(
                prefer2(registration.company2, registration.company),
                registration.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                registration.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                prefer2(registration.city2, registration.city)?.let { "$it" },
                prefer2(registration.address2, registration.address)?.let { "$it" },
                prefer2(registration.mol2, registration.mol)?.let { "$it" },
            )
            writeCenteredLines(bos, layout, header)
        }
        lineCp1251(bos, "")
        lineCp1251TitleChr20Centered(bos, "КРЕДИТНО ИЗВЕСТИЕ")
        if (invoiceCopyLabel.isNotBlank()) {
            lineCp1251(bos, layout.centerInWidth(invoiceCopyLabel))
        }
        lineCp1251(
            bos,
            layout.centerInWidth("${creditNoteNumber}"),
        )
        lineCp1251(bos, layout.centerInWidth("дата на дан. съб: ${fmtInvoiceDate(creditNoteDate)}"))
        lineCp1251(
            bos,
            layout.centerInWidth("${relatedInvoiceNumber}"),
        )
        lineCp1251(
            bos,
            layout.centerInWidth("${fmtInvoiceDate(relatedInvoiceDate)}"),
        )
        lineCp1251(bos, "")
        writeLeftLines(bos, layout, "Клиент: ", partnerCompanyName)
        writeLeftLines(bos, layout, "", partnerBulstat)
        writeLeftLines(bos, layout, "", partnerTaxNo)
        writeLeftLines(bos, layout, "", partnerCity)
        writeLeftLines(bos, layout, "", partnerAddress)
        writeLeftLines(bos, layout, "", partnerMol)
        lineCp1251(bos, "")
    }

    private fun writeInvoiceHeader(
        bos: ByteArrayOutputStream,
        layout: LineLayout,
        registration: RegistrationDTO?,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerTaxNo: String?,
        partnerCity: String?,
        partnerAddress: String?,
        partnerMol: String?,
        invoiceNumber: String,
        invoiceDate: LocalDate,
        invoiceCopyLabel: String,
    ) {
        escAlign(bos, center = false)
        if (registration != null) {
            val header = listOfNotNull(
                prefer2(registration.company2, registration.company),
                registration.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                registration.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                prefer2(registration.city2, registration.city)?.let { "$it" },
                prefer2(registration.address2, registration.address)?.let { "$it" },
                prefer2(registration.mol2, registration.mol)?.let { "$it" },
            )
            writeCenteredLines(bos, layout, header)
        }
        lineCp1251(bos, "")
        lineCp1251TitleChr20Centered(bos, "Ф А К Т У Р А")
        lineCp1251(bos, layout.centerInWidth(invoiceCopyLabel))
        lineCp1251(bos, layout.centerInWidth(invoiceNumber))
        lineCp1251(
            bos,
            layout.centerInWidth("Дата на дан. съб: ${fmtInvoiceDate(invoiceDate)}"),
        )
        lineCp1251(bos, "")
        writeLeftLines(bos, layout, "Клиент: ", partnerCompanyName)
        writeLeftLines(bos, layout, "", partnerBulstat)
        writeLeftLines(bos, layout, "", partnerTaxNo)
        writeLeftLines(bos, layout, "", partnerCity)
        writeLeftLines(bos, layout, "", partnerAddress)
        writeLeftLines(bos, layout, "", partnerMol)
        lineCp1251(bos, "")
    }

    private fun writeUnpaidBalanceLine(
        bos: ByteArrayOutputStream,
        unpaidAfterSettlement: Double?,
    ) {
        val u = unpaidAfterSettlement ?: return
        if (u < 0.01) return
        escAlign(bos, center = false)
        lineCp1251(bos, "")
        lineCp1251(bos, "Неплатено задължение: ${fmtMoney(u)}")
    }

    private const val SALE_DOC_TITLE_LINE1 = "ТЪРГОВСКИ ДОКУМЕНТ"
    private const val SALE_DOC_TITLE_LINE2 = "за продажба на стоки"

    /**
     * Единична цена и сума ред след отстъпка (документ + ред).
     * Ако [pricesAlreadyDiscounted] е true, [OrderRow.priceOut] вече е след отстъпка — не прилагай % отново.
     */
    private fun rowMoneyAfterDiscount(
        row: OrderRow,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        pricesAlreadyDiscounted: Boolean,
    ): RowMoney {
        val discountPercent = if (pricesAlreadyDiscounted) {
            row.lineDiscountPercent.coerceIn(0.0, 100.0)
        } else {
            OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
        }
        if (pricesAlreadyDiscounted) {
            return RowMoney(row.priceOut, row.priceOut * row.quantity)
        }
        var afterDoc = row.priceOut
        if (discountPercent > 0.0001) {
            afterDoc *= 1.0 - discountPercent / 100.0
        }
        return RowMoney(afterDoc, afterDoc * row.quantity)
    }

    /** Цена / сума без ДДС — когато продажните цени са с ДДС, вади ставката от цената и сумата след отстъпка. */
    private fun rowMoneyExVat(
        row: OrderRow,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        pricesAlreadyDiscounted: Boolean,
        salePricesIncludeVat: Boolean,
    ): RowMoney {
        val gross = rowMoneyAfterDiscount(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted)
        val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
        if (!salePricesIncludeVat || rate <= 0.0001) return gross
        val divisor = 1.0 + rate / 100.0
        return RowMoney(
            unit = gross.unit / divisor,
            lineTotal = gross.lineTotal / divisor,
        )
    }

}
