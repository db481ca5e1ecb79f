/*
 * Builds printable output for sales documents, invoices, credit notes, settlement cash orders and
 * a recapitulation report. Each document comes either as an ESC/POS byte array for a thermal
 * printer or as a list of plain-text lines for a printer or fiscal device. The ESC/POS builders
 * write into a ByteArrayOutputStream through small helpers that emit alignment and character-size
 * commands. Those helpers encode every line with the code page kept per thread, which
 * withEscPosSettings swaps in only for the duration of a block. Text is fitted to a column count
 * by LineLayout, taken from the paper width or from the fiscal print columns. Row prices pass
 * through the discount and VAT helpers before the totals are summed, per VAT rate for invoices and
 * credit notes.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fiscal.ThermalEscPosProfile
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

object OrderReceiptFormatter {
    /** Дали при печат на фактура се печата мярката. */
    const val INVOICE_PRINT_INCLUDE_MEASURE: Boolean = false
    private val cp1251 by lazy { Charset.forName("windows-1251") }

    /** Текуща code page за ESC/POS текст, отделно за всяка нишка. */
    private val escPosCodePageTls = ThreadLocal.withInitial { "CP1251_DATECS" }

    /**
     * Runs block with this thread's ESC/POS code page replaced by the normalized codePage. The
     * previous value is restored in finally, so nested calls and exceptions leave the thread as it
     * was. Only builders called inside block on the same thread see the override. Code on another
     * thread keeps that thread's own value, which starts at "CP1251_DATECS".
     */
    fun <T> withEscPosSettings(
        protocol: String,
        codePage: String,
        block: () -> T
    ): T {
        // Saved before the override so the finally block can put it back; the fallback is the same
        // value the thread-local starts with.
        val prevCp = escPosCodePageTls.get() ?: "CP1251_DATECS"
        escPosCodePageTls.set(ThermalEscPosProfile.normalizeCodePage(codePage))
        try {
            return block()
        } finally {
            escPosCodePageTls.set(prevCp)
        }
    }

    /**
     * Read by escInit and by every line encoder, so all text in one build uses the code page that
     * was active on the calling thread.
     */
    private fun currentCodePage(): String = escPosCodePageTls.get() ?: "CP1251_DATECS"

    /**
     * Starts every ESC/POS document. ESC @ resets the printer's modes, so the character-table
     * selection must come after it; sent first, it would be cleared again.
     */
    private fun escInit(bos: ByteArrayOutputStream) {
        // ESC @ — Initialize printer
        bos.write(byteArrayOf(0x1B, 0x40))
        // ESC t n — Select character code table
        val cp = ThermalEscPosProfile.escTCodePage(currentCodePage())
        // The table number from the profile is clamped to 0..255 so it fits in the single
        // parameter byte, e.g. 300 would be sent as 255. Any exception from this write is
        // swallowed by runCatching, which leaves the stream without a table selection.
        runCatching { bos.write(byteArrayOf(0x1B, 0x74, cp.coerceIn(0, 255).toByte())) }
    }

    /**
     * Printer-side alignment stays in effect for all following lines until changed. Space-padded
     * lines from LineLayout are normally printed with left alignment so the padding is not
     * combined with printer centering.
     */
    private fun escAlign(bos: ByteArrayOutputStream, center: Boolean) {
        // ESC a n — 0 left, 1 center
        bos.write(byteArrayOf(0x1B, 0x61, if (center) 0x01 else 0x00))
    }

    /**
     * Used just before the large total lines so the printer pushes them to the right edge; callers
     * switch back to left right after.
     */
    private fun escAlignRight(bos: ByteArrayOutputStream) {
        // ESC a 2 — right
        bos.write(byteArrayOf(0x1B, 0x61, 0x02))
    }

    /**
     * Resets width and height magnification, so text printed after it comes out at the base size.
     */
    private fun escCharSizeNormal(bos: ByteArrayOutputStream) {
        // GS ! 0 — normal width and height
        bos.write(byteArrayOf(0x1D, 0x21, 0x00))
    }

    /**
     * Encodes one line with the thread's current code page through ThermalEscPosProfile and ends
     * it with CR LF. trimEnd removes trailing spaces, so only the left padding from the centering
     * and right-align helpers reaches the printer. An empty string produces a line that is just CR
     * LF, which the builders use as a blank separator.
     */
    private fun lineCp1251(bos: ByteArrayOutputStream, s: String) {
        val safe = s.trimEnd()
        val code = currentCodePage()

        bos.write(ThermalEscPosProfile.encode(safe, code))
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
    }

    /** Промо ред в края на печата. */
    private fun appendPromoFooter(bos: ByteArrayOutputStream) {
        // Closes every ESC/POS document: the size is reset, the fixed promo text is centered by
        // the printer, and alignment is returned to left before the paper feed.
        escCharSizeNormal(bos)
        escAlign(bos, center = true)
        lineCp1251(bos, "FastPOS for Microinvest")
        escAlign(bos, center = false)
    }

    private fun lineCp1251SumLarge(bos: ByteArrayOutputStream, s: String) {
        // Writes the total exactly like an ordinary line; no size command is sent here.
        lineCp1251(bos, s)
    }

    /**
     * Centers the title with the printer's ESC a command instead of space padding, so LineLayout
     * does not chunk or truncate it. Alignment is set back to left afterwards so the following
     * space-centered lines are not centered twice.
     */
    private fun lineCp1251TitleChr20Centered(bos: ByteArrayOutputStream, s: String) {
        val safe = s.trimEnd()
        escAlign(bos, center = true)
        bos.write(ThermalEscPosProfile.encode(safe, currentCodePage()))
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
        // Нулирай подравняването след реда (следващи редове да са по-ляво).
        escAlign(bos, center = false)
    }

    /**
     * Locale.US forces a dot as the decimal separator whatever the device locale is; always two
     * decimals, e.g. 3.5 becomes "3.50".
     */
    private fun fmtMoney(v: Double): String =
        String.format(Locale.US, "%.2f", v)

    /**
     * Formats the absolute value and adds the minus sign only below -0.0001, so -12.5 prints
     * "-12.50" while a rounding residue such as -0.00005 prints "0.00" instead of "-0.00".
     */
    private fun fmtSignedMoney(v: Double): String {
        val abs = kotlin.math.abs(v)
        val s = fmtMoney(abs)
        return if (v < -0.0001) "-$s" else s
    }

    /**
     * Three decimals, e.g. 2.0 becomes "2.000". Also used for VAT-rate labels that are not whole
     * numbers, so 9.5 prints as "9.500" in those labels.
     */
    private fun fmtQty(q: Double): String =
        String.format(Locale.US, "%.3f", q)

    /**
     * Returns the trimmed primary2 if it is not blank, otherwise the trimmed primary, otherwise
     * null. For example (" ", " Sofia ") gives "Sofia". The null result lets callers drop the
     * whole labelled line through ?.let or listOfNotNull.
     */
    private fun prefer2(primary2: String?, primary: String?): String? {
        val p2 = primary2?.trim()
        if (!p2.isNullOrEmpty()) return p2
        val p1 = primary?.trim()
        if (!p1.isNullOrEmpty()) return p1
        return null
    }

    /**
     * null, empty and whitespace-only values all become an em dash, so labelled partner lines are
     * always printed even without data.
     */
    private fun dashIfBlank(s: String?): String = s?.trim().orEmpty().ifEmpty { "—" }

    private fun fmtInvoiceDate(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

    /**
     * Each entry is first cut into width-sized chunks and then each chunk is centered with leading
     * spaces. Long company names therefore span several centered lines instead of being truncated.
     */
    private fun writeCenteredLines(bos: ByteArrayOutputStream, layout: LineLayout, lines: List<String>) {
        for (raw in lines) {
            val parts = layout.chunkToWidth(raw)
            for (part in parts) {
                lineCp1251(bos, layout.centerInWidth(part))
            }
        }
    }

    /**
     * The prefix appears only on the first wrapped line, and continuation lines start at column 0.
     * A blank value prints the prefix followed by an em dash.
     */
    private fun writeLeftLines(bos: ByteArrayOutputStream, layout: LineLayout, prefix: String, value: String?) {
        val wrapped = layout.wrapName(prefix, dashIfBlank(value))
        for (ln in wrapped) {
            lineCp1251(bos, ln)
        }
    }

    /**
     * Emits the credit-note header in a fixed order. First comes the issuer block (only when
     * registration is present), then the spaced title, then the optional copy label. Next are the
     * credit-note number and its tax-event date, the related invoice number and its date, and the
     * six partner lines. A blank line separates each block.
     */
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
        // Clears any printer centering left by earlier output, since the lines below are centered
        // with spaces.
        escAlign(bos, center = false)
        if (registration != null) {
            // EIK and VAT number come only from the primary registration fields, while company,
            // city, address and MOL prefer the "2" variants through prefer2. Missing entries are
            // dropped entirely rather than printed as dashes.
            val header = listOfNotNull(
                prefer2(registration.company2, registration.company),
                registration.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЕИК: $it" },
                registration.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЗДДС No: $it" },
                prefer2(registration.city2, registration.city)?.let { "Град: $it" },
                prefer2(registration.address2, registration.address)?.let { "Адрес: $it" },
                prefer2(registration.mol2, registration.mol)?.let { "МОЛ: $it" },
            )
            writeCenteredLines(bos, layout, header)
        }
        lineCp1251(bos, "")
        lineCp1251TitleChr20Centered(bos, "КРЕДИТНО ИЗВЕСТИЕ")
        // A blank copy label is skipped here, whereas writeInvoiceHeader always writes the label
        // line.
        if (invoiceCopyLabel.isNotBlank()) {
            lineCp1251(bos, layout.centerInWidth(invoiceCopyLabel))
        }
        lineCp1251(
            bos,
            layout.centerInWidth("No: ${creditNoteNumber}"),
        )
        // The tax-event date printed here is the credit note's own date; the related invoice's
        // date is printed separately below.
        lineCp1251(bos, layout.centerInWidth("дата на дан. съб: ${fmtInvoiceDate(creditNoteDate)}"))
        lineCp1251(
            bos,
            layout.centerInWidth("към Фактура No: ${relatedInvoiceNumber}"),
        )
        lineCp1251(
            bos,
            layout.centerInWidth("от ${fmtInvoiceDate(relatedInvoiceDate)}"),
        )
        lineCp1251(bos, "")
        // All six partner lines are printed even when their values are missing, each then shows an
        // em dash through dashIfBlank.
        writeLeftLines(bos, layout, "Клиент: ", partnerCompanyName)
        writeLeftLines(bos, layout, "ЕИК: ", partnerBulstat)
        writeLeftLines(bos, layout, "ЗДДС No: ", partnerTaxNo)
        writeLeftLines(bos, layout, "Град: ", partnerCity)
        writeLeftLines(bos, layout, "Адрес: ", partnerAddress)
        writeLeftLines(bos, layout, "МОЛ: ", partnerMol)
        lineCp1251(bos, "")
    }

    /**
     * Same layout as writeCreditNoteHeader, but with a single invoice number and date and no
     * related-document block.
     */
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
                registration.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЕИК: $it" },
                registration.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЗДДС No: $it" },
                prefer2(registration.city2, registration.city)?.let { "Град: $it" },
                prefer2(registration.address2, registration.address)?.let { "Адрес: $it" },
                prefer2(registration.mol2, registration.mol)?.let { "МОЛ: $it" },
            )
            writeCenteredLines(bos, layout, header)
        }
        lineCp1251(bos, "")
        // The spaced-out title is centered by the printer.
        lineCp1251TitleChr20Centered(bos, "Ф А К Т У Р А")
        // Always written. With a blank label centerInWidth returns "", so a blank line appears in
        // its place.
        lineCp1251(bos, layout.centerInWidth(invoiceCopyLabel))
        lineCp1251(bos, layout.centerInWidth("No: $invoiceNumber"))
        lineCp1251(
            bos,
            layout.centerInWidth("Дата на дан. съб: ${fmtInvoiceDate(invoiceDate)}"),
        )
        lineCp1251(bos, "")
        writeLeftLines(bos, layout, "Клиент: ", partnerCompanyName)
        writeLeftLines(bos, layout, "ЕИК: ", partnerBulstat)
        writeLeftLines(bos, layout, "ЗДДС No: ", partnerTaxNo)
        writeLeftLines(bos, layout, "Град: ", partnerCity)
        writeLeftLines(bos, layout, "Адрес: ", partnerAddress)
        writeLeftLines(bos, layout, "МОЛ: ", partnerMol)
        lineCp1251(bos, "")
    }

    /**
     * Prints nothing for null, zero, negative or sub-cent values. For example 0.004 is skipped,
     * while 15.2 prints as "Неплатено задължение: 15.20" after a blank line.
     */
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
        // When prices are already discounted, only the line percentage is clamped to 0..100.
        // Otherwise the document and line percentages are combined with the maximum through
        // OrdersViewModel.effectiveDiscountPercent.
        val discountPercent = if (pricesAlreadyDiscounted) {
            row.lineDiscountPercent.coerceIn(0.0, 100.0)
        } else {
            OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
        }
        // Pre-discounted prices are returned as they are. For example priceOut 9.00 with quantity
        // 2 gives unit 9.00 and total 18.00.
        if (pricesAlreadyDiscounted) {
            return RowMoney(row.priceOut, row.priceOut * row.quantity)
        }
        var afterDoc = row.priceOut
        // Percentages at or below 0.0001 are treated as no discount. Otherwise, for example, 10.00
        // at 15% becomes 8.50, and with quantity 3 the line total is 25.50.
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
        // Takes the discounted gross figures first and then divides both unit and total by 1 +
        // rate/100. The line total therefore remains unit × quantity. For example a gross unit of
        // 12.00 at 20% becomes 10.00.
        val gross = rowMoneyAfterDiscount(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted)
        val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
        // If the sale prices already exclude VAT, or the rate is effectively zero, the discounted
        // amounts are returned unchanged; the clamp keeps the rate within 0..100.
        if (!salePricesIncludeVat || rate <= 0.0001) return gross
        val divisor = 1.0 + rate / 100.0
        return RowMoney(
            unit = gross.unit / divisor,
            lineTotal = gross.lineTotal / divisor,
        )
    }

    /**
     * Prints the tax base, then the VAT, then a framed grand total. When there is at most one
     * rate, a single "ДДС:" line holds the whole sum. With several rates there is one line per
     * rate, highest first. For example a base of 100.00 with 15.00 at 20% and 4.50 at 9% prints
     * two VAT lines and a total of 119.50.
     */
    private fun writeInvoiceFooter(
        bos: ByteArrayOutputStream,
        layout: LineLayout,
        taxBase: Double,
        vatByRate: Map<Double, Double>,
        paymentTypeName: String?,
        userName: String
    ) {
        lineCp1251(bos, layout.labelValueLine("Данъчна основа:", fmtMoney(taxBase)))
        val totalVat = vatByRate.values.sum()
        if (vatByRate.size <= 1) {
            lineCp1251(bos, layout.labelValueLine("ДДС:", fmtMoney(totalVat)))
        } else {
            for (rate in vatByRate.keys.sortedDescending()) {
                val vatAmount = vatByRate[rate] ?: 0.0
                // Whole rates print without decimals, so 20.0 becomes "20", while fractional rates
                // go through fmtQty, so 9.5 becomes "9.500".
                val rateLabel = if (rate % 1.0 == 0.0) rate.toInt().toString() else fmtQty(rate)
                lineCp1251(bos, layout.labelValueLine("ДДС ${rateLabel}%:", fmtMoney(vatAmount)))
            }
        }
        // The total is recomputed from the base plus the VAT sum rather than taken from the order,
        // so it always matches the printed components.
        val framedTotal = taxBase + totalVat
        lineCp1251(bos, layout.fillLine('-'))
        escAlignRight(bos)
        lineCp1251SumLarge(bos, "Общо : ${fmtMoney(framedTotal)}   ")
        escAlign(bos, false)
        // The payment line appears only for a non-blank payment type name, preceded by a blank
        // line.
        val pt = paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }
        if (pt != null) {
            lineCp1251(bos, "")
            lineCp1251(bos, "Тип плащане: $pt")
        }
        lineCp1251(bos, "")
        lineCp1251(bos, "Получил: ..................")
        lineCp1251(bos, "")
        // A blank user name becomes an em dash, so the signature line below never shows empty
        // slashes.
        val signer = userName.trim().ifEmpty { "—" }
        lineCp1251(bos, "Съставил: ..............")
        lineCp1251(bos, formatSignerNameLine(layout.width, signer))
    }

    /**
     * Wraps the signer in "/ … /", right-aligned to paperWidth. Characters are dropped from the
     * end of the name until the line fits, keeping at least one. For example, a 30-character name
     * at width 32 gives 34 characters, so two characters are dropped to reach exactly 32 with no
     * padding. A short name such as "ABC" gives "/ ABC /", padded with 25 spaces.
     */
    private fun formatSignerNameLine(paperWidth: Int, signer: String): String {
        val raw = signer.trim().ifEmpty { "—" }
        var s = "/ $raw /"
        var work = raw
        while (s.length > paperWidth && work.length > 1) {
            work = work.dropLast(1)
            s = "/ $work /"
        }
        // Reached only when the width is below 5, the length of "/ x /". At width 4, "/ x " is cut
        // and its last character is replaced, giving "/ x/".
        if (s.length > paperWidth) {
            s = s.take(paperWidth)
            if (!s.endsWith("/")) {
                s = s.dropLast(1) + "/"
            }
        }
        // The remaining space goes to the left, which pushes the name to the right edge.
        val pad = (paperWidth - s.length).coerceAtLeast(0)
        return " ".repeat(pad) + s
    }

    /**
     * Rounds to one decimal with kotlin.math.round, which rounds ties to even. Whole results lose
     * the decimals, so 10.0 gives "10", 12.34 gives "12.3" and 7.96 gives "8".
     */
    private fun fmtDiscountPercentForPrint(eff: Double): String {
        val rounded = kotlin.math.round(eff * 10.0) / 10.0
        return if (kotlin.math.abs(rounded - rounded.toLong()) < 1e-9) rounded.toLong().toString()
        else String.format(Locale.US, "%.1f", rounded)
    }

    /**
     * A missing or blank measure falls back to "бр.".
     */
    private fun measureLabel(item: ItemDTO): String =
        item.measure?.trim()?.ifEmpty { null } ?: "бр."

    /**
     * The secondary name wins when it is non-blank. Otherwise the primary name is trimmed and may
     * itself be empty.
     */
    private fun itemPrintName(item: ItemDTO): String {
        val fromApi = item.name2?.trim()?.takeIf { it.isNotEmpty() }
        if (fromApi != null) return fromApi
        return item.name.trim()
    }

    /**
     * VAT % label for printing; empty for a zero rate.
     */
    private fun invoiceVatRateLabel(ratePercent: Double): String {
        // The rate is clamped first, so a negative rate also yields "". Whole rates drop the
        // decimals and others keep one decimal, for example 20.0 gives "20" and 9.5 gives "9.5".
        val r = ratePercent.coerceIn(0.0, 100.0)
        if (r <= 1e-4) return ""
        return if (kotlin.math.abs(r - r.toLong()) < 1e-9) {
            r.toLong().toString()
        } else {
            String.format(Locale.US, "%.1f", r)
        }
    }

    /**
     * Appends the rate in the form "name; (20%)". Zero-rate rows keep the bare name.
     */
    private fun invoiceItemPrintName(row: OrderRow): String {
        val base = itemPrintName(row.item)
        val vatLab = invoiceVatRateLabel(row.vatRatePercent)
        return if (vatLab.isEmpty()) base else "$base; ($vatLab%)"
    }

    /** Fiscal line text: `name (A 20%)`. */
    private fun fiscalItemPrintName(row: OrderRow): String {
        val base = itemPrintName(row.item)
        // The row's rate is used when it is finite and non-negative. Otherwise the item's rate is
        // used, clamped to 0..100, and 0 if that is missing too. A NaN row rate therefore falls
        // through to the item.
        val rate = row.vatRatePercent
            .takeIf { it.isFinite() && it >= 0.0 }
            ?: row.item.vatRatePercent?.coerceIn(0.0, 100.0)
            ?: 0.0
        // The group code comes from the item's VAT group name first and from the rate second. If
        // neither resolves, the plain name is returned with no suffix.
        val code = FiscalVatGroupParser.fromVatGroupName(row.item.vatGroup)
            ?: FiscalVatGroupParser.fromVatRatePercent(rate)
            ?: return base
        // A whole rate prints without decimals. For example, rate 9.0 with group code G produces
        // "name (G 9%)".
        val rateText = if (kotlin.math.abs(rate - rate.toLong()) < 1e-9) {
            rate.toLong().toString()
        } else {
            String.format(Locale.US, "%.1f", rate.coerceIn(0.0, 100.0))
        }
        return "$base ($code $rateText%)"
    }

    /**
     * null, blank and "NA" in any letter case count as absent, so " na " returns false and the
     * attribute line is omitted.
     */
    private fun receiptAttrPresent(value: String?): Boolean {
        val t = value?.trim() ?: return false
        if (t.isEmpty()) return false
        return !t.equals("NA", ignoreCase = true)
    }

    /** API ISO datetime/date → date `DD.MM.YYYY`. */
    private fun formatReceiptDateLine(value: String?): String? {
        if (!receiptAttrPresent(value)) return null
        val raw = value!!.trim()
        // Only the first ten characters are checked. An input beginning YYYY-MM-DD, with or
        // without a time part, is reordered to DD.MM.YYYY. Anything without dashes at positions 4
        // and 7 is returned whole, trimmed and unchanged. The digits themselves are not validated.
        val head = raw.take(10)
        val ymd = head.length == 10 && head[4] == '-' && head[7] == '-'
        return if (ymd) {
            "${head.substring(8, 10)}.${head.substring(5, 7)}.${head.substring(0, 4)}"
        } else {
            raw
        }
    }

    /**
     * Appends up to five attribute lines in a fixed order: lot, expiry, production date, serial
     * number, storage location. Used by the fiscal free-text builder; the other builders write the
     * same lines inline.
     */
    private fun appendOrderRowLotLines(out: MutableList<String>, row: OrderRow) {
        if (receiptAttrPresent(row.lot)) {
            out.add("Партида: ${row.lot.trim()}")
        }
        formatReceiptDateLine(row.lotEndDate)?.let { out.add("Годно до: $it") }
        formatReceiptDateLine(row.lotProductionDate)?.let { out.add("Произведено на: $it") }
        if (receiptAttrPresent(row.lotSerialNo)) {
            out.add("Серие No: ${row.lotSerialNo!!.trim()}")
        }
        if (receiptAttrPresent(row.storageLocation)) {
            out.add("Локация: ${row.storageLocation!!.trim()}")
        }
    }

    private fun operationDtoPrintName(row: OperationDTO): String =
        row.itemName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: row.itemName?.trim().orEmpty().ifEmpty { "—" }

    /**
     * Uses only itemName, ignoring itemName2, and falls back to an em dash when it is blank.
     */
    private fun operationDtoScreenName(row: OperationDTO): String =
        row.itemName?.trim().orEmpty().ifEmpty { "—" }

    /** Measure label from the operation row; defaults to `бр.`. */
    private fun measureLabelFromOperation(row: OperationDTO): String =
        row.measure1?.trim()?.ifEmpty { null } ?: "бр."

    /**
     * "Screen-style" receipt payload for the UI preview: `N. Item name`,
     * lot/expiry/production/serial/location lines, optional discount from `OperationDTO`,
     * then `qty  measure x  price  =` and the line total.
     */
    fun buildOperationReceiptUiPreview(
        index: Int,
        row: OperationDTO,
        pricesAlreadyDiscounted: Boolean = true,
        templateType: ReceiptTemplateType = ReceiptTemplateType.SALE,
    ): OperationReceiptUiPreview {
        // The attribute lines follow the same order and absence rules as the printed receipts, but
        // they read the OperationDTO fields endDate and serialNumber.
        val attrLines = mutableListOf<String>()
        if (receiptAttrPresent(row.lot)) {
            attrLines.add("Партида: ${row.lot!!.trim()}")
        }
        formatReceiptDateLine(row.endDate)?.let { attrLines.add("Годно до: $it") }
        formatReceiptDateLine(row.lotProductionDate)?.let { attrLines.add("Произведено на: $it") }
        if (receiptAttrPresent(row.serialNumber)) {
            attrLines.add("Серие No: ${row.serialNumber!!.trim()}")
        }
        if (receiptAttrPresent(row.storageLocation)) {
            attrLines.add("Локация: ${row.storageLocation!!.trim()}")
        }

        // The discount is clamped to 0..100, and anything at or below 1e-4 produces no discount
        // line.
        val eff = (row.discount ?: 0.0).coerceIn(0.0, 100.0)
        val useDiscount = eff > 1e-4
        val qty = (row.quantity ?: 0.0)
        // The line total is quantity × priceOut with no further discount, since priceOut is taken
        // as the price actually charged.
        val lineGross = qty * (row.priceOut ?: 0.0)
        val discPctStr = fmtDiscountPercentForPrint(eff)
        // Reprints show only "– p %". Rows whose prices are not yet discounted show priceOut
        // before the percentage. For pre-discounted rows the list price is back-computed, e.g.
        // 8.50 at 15% gives 8.50 / 0.85 = 10.00, so the line reads "10.00 – 15 %".
        val discountLine = if (!useDiscount) {
            null
        } else if (templateType == ReceiptTemplateType.REPRINT_SALE) {
            "– $discPctStr %"
        } else if (!pricesAlreadyDiscounted) {
            "${fmtMoney(row.priceOut ?: 0.0)} – $discPctStr %"
        } else {
            // At 99.999% or more the division would blow up, so NaN is used instead. Any
            // non-finite result, or one within 1e-4 of priceOut, suppresses the line.
            val listUnit = if (eff < 99.999) (row.priceOut ?: 0.0) / (1.0 - eff / 100.0) else Double.NaN
            if (listUnit.isFinite() && kotlin.math.abs(listUnit - (row.priceOut ?: 0.0)) > 1e-4) {
                "${fmtMoney(listUnit)} – $discPctStr %"
            } else {
                null
            }
        }

        // The detailPrefix ends with "=   " so the UI can place lineTotal after it. A missing
        // quantity or price counts as zero.
        return OperationReceiptUiPreview(
            nameLine = "$index. ${operationDtoScreenName(row)}",
            attributeLines = attrLines,
            discountLine = discountLine,
            detailPrefix = "${fmtQty(qty)}   ${measureLabelFromOperation(row)} x   ${fmtMoney(row.priceOut ?: 0.0)} =   ",
            lineTotal = fmtMoney(lineGross),
        )
    }

    /**
     * Selects the header, title table and totals layout in buildEscPos. INVOICE and CREDIT_NOTE
     * get their own headers and per-rate VAT totals, while the other values share the generic
     * header and take their title from the when table.
     */
    enum class ReceiptTemplateType {
        SALE,
        /** Фактура — собствена заглавна част, ДДС по ставки, без забележка и оператор. */
        INVOICE,
        /** Кредитно известие — собствена заглавна част с номер на свързаната фактура, ДДС по ставки. */
        CREDIT_NOTE,
        STORNO,
        /**
         * Besides its title, this type is the only one that prints the paid amount and payment
         * line after the totals.
         */
        COMPLAINT_PROTOCOL,
        /** Повторно отпечатване на стокова разписка — ред „* ТЪРГОВСКИ ДОКУМЕНТ *“ / „* за продажба на стоки *“. */
        REPRINT_SALE,
    }

    // Builds the ESC/POS byte stream for an order receipt: the header for each template type,
    // the item lines with their lot and discount details, the totals and the closing footer.
    fun buildEscPos(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        documentNumber: Int?,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        printedAt: java.time.LocalDateTime? = null,
        vatIncluded: Boolean,
        orderNote: String? = null,
        pricesAlreadyDiscounted: Boolean = false,
        templateType: ReceiptTemplateType = ReceiptTemplateType.SALE,
        /** Име на обект — печата се центрирано под данните на фирмата (без фактура и КИ). */
        objectDisplayName: String? = null,
        invoiceNumberText: String? = null,
        invoiceDate: LocalDate? = null,
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        /** При фактура и КИ: етикет за оригинал/копие или пусто. */
        invoiceCopyLabel: String = "",
        /** При кредитно известие — номер на фактурата, към която е вързано. */
        relatedInvoiceNumberText: String? = null,
        /** При кредитно известие — дата на свързаната фактура. */
        relatedInvoiceDate: LocalDate? = null,
        /** Неразплатено салдо на клиента след документа. */
        unpaidAfterSettlement: Double? = null,
        /** При протокол за рекламация — платената сума. */
        settlementPaidAmount: Double? = null,
    ): ByteArray {
        // 57 mm paper gives 32 columns and any other width gives 48.
        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val bos = ByteArrayOutputStream()
        // Reset, character-table selection, normal size and one empty line are sent before any
        // header text.
        escInit(bos)
        escCharSizeNormal(bos)
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))

        // ДДС разбивка по ставки — само при фактура и кредитно известие.
        val vatMode = templateType == ReceiptTemplateType.INVOICE || templateType == ReceiptTemplateType.CREDIT_NOTE
        // isInvoice also controls the item-name VAT suffix, the compact detail line and the
        // omission of the note and operator lines further down.
        val isInvoice = templateType == ReceiptTemplateType.INVOICE
        val isCreditNote = templateType == ReceiptTemplateType.CREDIT_NOTE

        // The invoice number comes from invoiceNumberText, or else from a positive documentNumber,
        // or else an em dash. The date defaults to today when invoiceDate is null.
        if (isInvoice) {
            // Фактура: собствена заглавна част с номер и дата на фактурата и данни за клиента.
            val inv = invoiceNumberText?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (documentNumber != null && documentNumber > 0) documentNumber.toString() else "—"
            val invDate = invoiceDate ?: LocalDate.now()
            writeInvoiceHeader(
                bos, layout, registration,
                partnerCompanyName, partnerBulstat, partnerTaxNo,
                partnerCity, partnerAddress, partnerMol,
                inv, invDate, invoiceCopyLabel,
            )
        } else if (isCreditNote) {
            // Кредитно известие: КИ № и дата, към фактура № и дата, данни за клиента.
            val ki = invoiceNumberText?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
            // The credit-note number does not fall back to documentNumber. The related invoice
            // date falls back to the credit note's date and then to today.
            val rel = relatedInvoiceNumberText?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
            val kiDate = invoiceDate ?: LocalDate.now()
            val relDate = relatedInvoiceDate ?: invoiceDate ?: LocalDate.now()
            writeCreditNoteHeader(
                bos, layout, registration,
                partnerCompanyName, partnerBulstat, partnerTaxNo,
                partnerCity, partnerAddress, partnerMol,
                ki, kiDate, rel, relDate, invoiceCopyLabel,
            )
        } else {
      // Left align registration header
      escAlign(bos, false)

      // The generic header shows only the company name and city, each chunked and centered with
      // spaces; the registration IDs and address appear only on invoices and credit notes.
      registration?.let { reg ->
            prefer2(reg.company2, reg.company)?.let { name ->
                layout.chunkToWidth(name).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
            }
            prefer2(reg.city2, reg.city)?.let { city ->
                layout.chunkToWidth(city).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
            }
        }

        // The object name is printed under the company, chunked to the width, for every template
        // that reaches this branch.
        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { on ->
            layout.chunkToWidth(on).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        }

        // Centered order/protocol title and document number
        val (title, subtitle) = when (templateType) {
            // Each remaining template maps to a title and subtitle. An empty subtitle is skipped
            // below, and reprints wrap both lines in asterisks.
            ReceiptTemplateType.SALE -> "ТЪРГОВСКИ ДОКУМЕНТ" to "за продажба на стоки"
            ReceiptTemplateType.CREDIT_NOTE -> "КРЕДИТНО ИЗВЕСТИЕ" to ""
            ReceiptTemplateType.STORNO -> "СТОРНО" to "връщане на стоки"
            ReceiptTemplateType.COMPLAINT_PROTOCOL -> "ПРОТОКОЛ ЗА РЕКЛАМАЦИЯ" to "прием на стоки от клиент"
            ReceiptTemplateType.REPRINT_SALE -> "* ТЪРГОВСКИ ДОКУМЕНТ *" to "* за продажба на стоки *"
            // INVOICE се обработва отделно в блока по-горе. Тази клонка не трябва да се достигне.
            ReceiptTemplateType.INVOICE -> "" to ""
        }
        // The title is centered by the printer; the subtitle is chunked and space-centered so a
        // long subtitle wraps onto several lines.
        lineCp1251TitleChr20Centered(bos, title)
        if (subtitle.isNotBlank()) {
            layout.chunkToWidth(subtitle).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        }
        // Without a positive document number the line shows just an em dash.
        val docLine = if (documentNumber != null && documentNumber > 0) {
            "Документ No: $documentNumber"
        } else {
            "\u2014"
        }
        lineCp1251(bos, layout.centerInWidth(docLine))
        lineCp1251(bos, "")

        // The generic partner block has four lines, with the ID labelled "Булстат:" and no VAT
        // number or MOL.
        writeLeftLines(bos, layout, "Клиент: ", partnerCompanyName)
        writeLeftLines(bos, layout, "Булстат: ", partnerBulstat)
        writeLeftLines(bos, layout, "Град: ", partnerCity)
        writeLeftLines(bos, layout, "Адрес: ", partnerAddress)
        } // end else (neither invoice nor credit note)

        // A rule is printed before the first row only. Each row then ends with its own rule, so
        // consecutive rows are separated by a single dashed line.
        rows.forEachIndexed { index, row ->
            val no = index + 1
            if (index == 0) {
                lineCp1251(bos, layout.fillLine('-'))
            }
            // Only invoices append the VAT rate to the item name; credit notes and the other
            // templates print the plain name.
            val itemName = if (isInvoice) invoiceItemPrintName(row) else itemPrintName(row.item)
            layout.wrapName("$no. ", itemName).forEach { line ->
                lineCp1251(bos, line)
            }

            // Attribute lines are written unwrapped, so a value longer than the paper width is
            // left to the printer.
            if (receiptAttrPresent(row.lot)) {
                lineCp1251(bos, "Партида: ${row.lot.trim()}")
            }
            formatReceiptDateLine(row.lotEndDate)?.let { value ->
                lineCp1251(bos, "Годно до: $value")
            }
            formatReceiptDateLine(row.lotProductionDate)?.let { value ->
                lineCp1251(bos, "Произведено на: $value")
            }
            if (receiptAttrPresent(row.lotSerialNo)) {
                lineCp1251(bos, "Сериен No: ${row.lotSerialNo!!.trim()}")
            }
            if (receiptAttrPresent(row.storageLocation)) {
                lineCp1251(bos, "Локация: ${row.storageLocation!!.trim()}")
            }

            // The same percentage rule as in rowMoneyAfterDiscount. It is repeated here because
            // the printed discount label needs the percentage itself.
            val lineDisc = if (pricesAlreadyDiscounted)
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            else
                OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
            val discountApplicable = lineDisc > 0.0001
            // For example, 10.00 at 20% gives 8.00, and with quantity 2 the line amount is 16.00.
            // Pre-discounted prices stay as they are.
            val priceAfterDiscount = if (pricesAlreadyDiscounted || !discountApplicable) row.priceOut else row.priceOut * (1.0 - lineDisc / 100.0)
            val lineAmountAfter = row.quantity * priceAfterDiscount
            val discLabel = fmtDiscountPercentForPrint(lineDisc)

            // Invoices and credit notes print net-of-VAT figures when the sale prices include VAT.
            // Every other template prints the discounted gross figures.
            val rm: RowMoney = if (vatMode) {
                rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            } else {
                RowMoney(priceAfterDiscount, lineAmountAfter)
            }

          // A discounted row gets an extra right-aligned line above the detail line. Reprints show
          // only the percentage; the other templates show the original price followed by the
          // percentage.
          if (discountApplicable) {
              if (templateType == ReceiptTemplateType.REPRINT_SALE) {
                  // Повторно отпечатване: само процентът на отстъпката.
                  lineCp1251(bos, layout.rightAlignDashPercent(discLabel))
              } else {
                  val refUnit = if (vatMode) rm.unit else priceAfterDiscount
                  // The original price is rebuilt from the printed unit. Take a VAT-mode row with
                  // priceOut 12.00 including 20% VAT and a 10% discount not yet applied: the net
                  // unit is 9.00, so the original shown is 9.00 / 0.9 = 10.00. Outside VAT mode
                  // the row's list price is shown as is.
                  val originalForDisplay = when {
                      // Цените вече са с отстъпка: оригиналната цена се възстановява от цената след отстъпка.
                      pricesAlreadyDiscounted && lineDisc < 99.999 -> refUnit / (1.0 - lineDisc / 100.0)
                      pricesAlreadyDiscounted -> Double.NaN
                      // Без ДДС разбивка: оригиналната цена е цената от реда.
                      !vatMode -> row.priceOut
                      // Фактура/КИ: оригиналната цена се възстановява от единичната цена без ДДС.
                      lineDisc < 99.999 -> refUnit / (1.0 - lineDisc / 100.0)
                      else -> Double.NaN
                  }
                  // The line is skipped when the original price cannot be computed or equals the
                  // unit price within 0.0001.
                  val showOriginal =
                      !originalForDisplay.isNaN() &&
                      originalForDisplay.isFinite() &&
                      // Показваме реда само ако оригиналната цена се различава от цената след отстъпка.
                      abs(originalForDisplay - refUnit) > 0.0001
                  if (showOriginal) {
                      lineCp1251(
                          bos,
                          layout.rightAlignOriginalEnDashPercent(fmtMoney(originalForDisplay), discLabel),
                      )
                  }
              }
          }
            // The flag is passed as includeMeasure, so invoice detail lines use the compact "qty x
            // unit = total" form and the other templates include the measure.
            val showVat = !isInvoice
            lineCp1251(
                bos,
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(rm.unit),
                    fmtMoney(rm.lineTotal),
                    showVat,
                ),
            )
            lineCp1251(bos, layout.fillLine('-'))
        }

        escAlign(bos, false)

        // Invoices and credit notes recompute every row net of VAT. Zero-rate rows add to the tax
        // base but get no entry in the rate map. For example, rows of 50.00 at 20% and 30.00 at 0%
        // give a base of 80.00 and a single VAT line of 10.00.
        if (vatMode) {
            var taxBase = 0.0
            val vatByRate = linkedMapOf<Double, Double>()
            for (row in rows) {
                val rm = rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
                val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
                taxBase += rm.lineTotal
                if (rate > 0.0001) {
                    vatByRate[rate] = (vatByRate[rate] ?: 0.0) + rm.lineTotal * rate / 100.0
                }
            }
            // Invoices and credit notes close with the same footer.
            if (isInvoice) {
                // Фактура: обща част с данъчната основа и ДДС по ставки.
                writeInvoiceFooter(bos, layout, taxBase, vatByRate, paymentTypeName, userName)
            } else if (isCreditNote) {
                // Кредитно известие: същата обща част като при фактура.
                writeInvoiceFooter(bos, layout, taxBase, vatByRate, paymentTypeName, userName)
            } else {
                lineCp1251(bos, layout.labelValueLine("Данъчна основа:", fmtMoney(taxBase)))
                vatByRate.keys.sortedDescending().forEach { rate ->
                    val vatSum = vatByRate[rate] ?: 0.0
                    val rateLabel = if (rate % 1.0 == 0.0) rate.toInt().toString() else fmtQty(rate)
                    lineCp1251(bos, layout.labelValueLine("ДДС $rateLabel%:", fmtMoney(vatSum)))
                }
                val total = taxBase + vatByRate.values.sum()
                lineCp1251(bos, layout.fillLine('-'))
                escAlignRight(bos)
                lineCp1251SumLarge(bos, "Общо : ${fmtMoney(total)}   ")
                escAlign(bos, false)
                writeUnpaidBalanceLine(bos, unpaidAfterSettlement)
            }
        } else if (vatIncluded) {
            val sumStr = fmtMoney(
                if (pricesAlreadyDiscounted) rows.sumOf { it.quantity * it.priceOut }
                else OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent),
            )
            escAlignRight(bos)
            lineCp1251SumLarge(bos, "Сума : ${sumStr}   ")
            escAlign(bos, false)
            writeUnpaidBalanceLine(bos, unpaidAfterSettlement)
        } else {
            // When prices exclude VAT, the net sum, the VAT and their total are printed. For
            // example, quantity 2 at 10.00 with 20% VAT gives 20.00 net, 4.00 VAT and 24.00 in
            // total.
            val netTotal = if (pricesAlreadyDiscounted) rows.sumOf { it.quantity * it.priceOut }
            else OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            val vatAmount = if (pricesAlreadyDiscounted) {
                rows.sumOf { it.quantity * it.priceOut * (it.vatRatePercent.coerceIn(0.0, 100.0) / 100.0) }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val gross = netTotal + vatAmount
            lineCp1251(bos, layout.labelValueLine("Сума без ДДС:", fmtMoney(netTotal)))
            lineCp1251(bos, layout.labelValueLine("ДДС:", fmtMoney(vatAmount)))
            lineCp1251(bos, layout.fillLine('-'))
            escAlignRight(bos)
            lineCp1251SumLarge(bos, "Общо : ${fmtMoney(gross)}   ")
            escAlign(bos, false)
            writeUnpaidBalanceLine(bos, unpaidAfterSettlement)
        }

        // Платено — показва се само при протокол за рекламация.
        if (templateType == ReceiptTemplateType.COMPLAINT_PROTOCOL && settlementPaidAmount != null) {
            lineCp1251(bos, "")
            lineCp1251(bos, layout.labelValueLine("Платено:", fmtMoney(settlementPaidAmount)))
            if (!paymentTypeName.isNullOrBlank()) {
                lineCp1251(bos, layout.labelValueLine("Плащане:", paymentTypeName.trim()))
            }
        }

        lineCp1251(bos, "")
        // Фактура: без забележка и без име на оператора.
        if (!isInvoice) {
            // The note is split on any line-break style, blank lines are dropped and each line is
            // hard-wrapped to the width. The "Забележка:" heading is printed only when at least
            // one line remains.
            val notePart = orderNote?.trim()?.takeIf { it.isNotEmpty() }
            val noteLines = notePart?.let { layout.wrapNoteLines(it) }.orEmpty()
            if (noteLines.isNotEmpty()) {
                lineCp1251(bos, "Забележка:")
                noteLines.forEach { lineCp1251(bos, it) }
                lineCp1251(bos, "")
            }
            val operatorLine = "Оператор: ${userName.trim().ifEmpty { "\u2014" }}"
            lineCp1251(bos, operatorLine)
        }
        lineCp1251(bos, "")

        // Uses the supplied timestamp when given, otherwise the current local time, formatted as
        // dd.MM.yyyy and HH:mm.
        val stamp = printedAt ?: java.time.LocalDateTime.now()
        val datePart = stamp.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timePart = stamp.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
        val timeLine = "---  $datePart    $timePart  ---"
        // The timestamp line is centered by the printer rather than by padding.
        escAlign(bos, true)
        lineCp1251(bos, timeLine)
        escAlign(bos, false)
        appendPromoFooter(bos)

        // ESC d 3 — подаване на три реда хартия.
        bos.write(byteArrayOf(0x1B, 0x64, 0x03))

        // The stream is complete here: header, rows, totals, timestamp, promo line and the
        // three-line paper feed.
        return bos.toByteArray()
    }

    /**
     * Prints a centered company and object header, the period, a fixed list of count and sum rows,
     * four money lines and the user. It then prints the timestamp and the promo footer, with the
     * same init and feed sequence as buildEscPos.
     */
    fun buildRecapitulationEscPos(
        registration: RegistrationDTO?,
        report: RecapitulationReportDTO,
        periodLabel: String,
        userName: String,
        /** Selected object display name, printed centered under the company. */
        objectDisplayName: String?,
        paperWidthMm: Int,
        printedAt: LocalDateTime? = null
    ): ByteArray {
        // Formats money the same way as fmtMoney.
        fun money(d: Double): String = String.format(Locale.US, "%.2f", d)

        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val out = ByteArrayOutputStream()
        escInit(out)
        escCharSizeNormal(out)
        out.write("\r\n".toByteArray(StandardCharsets.US_ASCII))

        // This center alignment is not reset until the timestamp. Every header, rule, label/value
        // and user line below is therefore sent while the printer is centering.
        escAlign(out, center = true)

        // Company (centered)
        registration?.let { reg ->
            val companyName = prefer2(reg.company2, reg.company)
            if (companyName != null) {
                layout.chunkToWidth(companyName).forEach { l ->
                    lineCp1251(out, layout.centerInWidth(l))
                }
            }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { objName ->
            lineCp1251(out, layout.centerInWidth(objName))
        }

        // centerInWidth("") returns "", so this writes a blank line.
        lineCp1251(out, layout.centerInWidth(""))
        lineCp1251(out, layout.centerInWidth("Период: $periodLabel"))

        // Rows
        lineCp1251(out, layout.fillLine('-'))
        // Counts are printed as integers and sums with two decimals, in this fixed order, one
        // label/value line each.
        val labels = listOf(
            "Продажби (бр.)" to report.salesCount.toString(),
            "Продажби (Сума)" to money(report.salesSum),
            "Фактури издадени (бр.)" to report.invoicesIssuedCount.toString(),
            "Фактури издадени (Сума)" to money(report.invoicesIssuedSum),
            "Доставки (бр.)" to report.deliveriesCount.toString(),
            "Доставки (Сума)" to money(report.deliveriesSum),
            "Фактури получени (бр.)" to report.invoicesReceivedCount.toString(),
            "Фактури получени (Сума)" to money(report.invoicesReceivedSum),
            "Сторно (бр.)" to report.stornoCount.toString(),
            "Сторно (Сума)" to money(report.stornoSum),
            "Кредитни Известия (бр.)" to report.creditNotesCount.toString(),
            "Кредитни Известия (Сума)" to money(report.creditNotesSum)
        )
        for ((k, v) in labels) {
            lineCp1251(out, layout.labelValueLine(k, v))
        }

        lineCp1251(out, layout.fillLine('-'))
        // These four amounts come straight from the report with no arithmetic here.
        lineCp1251(out, layout.labelValueLine("Сума на приходи", money(report.incomeSum)))
        lineCp1251(out, layout.labelValueLine("Сума на разходи", money(report.expenseSum)))
        lineCp1251(out, layout.labelValueLine("Налични пари", money(report.cashOnHand)))
        lineCp1251(
            out,
            layout.labelValueLine(
                "Стойност на налична стока (по продажни цени)",
                money(report.stockValue)
            )
        )

        lineCp1251(out, "")
        lineCp1251(out, "Потребител: ${userName.trim().ifEmpty { "—" }}")
        lineCp1251(out, "")

        // A missing printedAt falls back to the current local time.
        val t = printedAt ?: LocalDateTime.now()
        val datePart = t.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timePart = t.format(DateTimeFormatter.ofPattern("HH:mm"))
        escAlign(out, center = true)
        lineCp1251(out, "Отпечатано: $datePart $timePart")
        escAlign(out, center = false)
        appendPromoFooter(out)

        // ESC d 3 — подаване на три реда хартия.
        out.write(byteArrayOf(0x1B, 0x64, 0x03))
        return out.toByteArray()
    }

    /**
     * Builds "label No: number" and adds " / date" only when the date text is non-blank. The date
     * text is used verbatim, with no reformatting.
     */
    private fun settlementReceiptDocLineText(d: SettlementReceiptDocLine): String {
        val dt = d.dateText?.trim()?.takeIf { it.isNotEmpty() }
        return d.operationLabel + " No: " + d.documentNumber + (dt?.let { " / $it" } ?: "")
    }

    /**
     * Prints a cash-order style receipt for settled documents. The output is a header, a title
     * chosen from the income or expense mix, the partner, one line per document, then the net
     * total and optional payment and balance lines. It ends with the operator, a signature line,
     * the timestamp and the footer.
     */
    fun buildSettlementReceiptEscPos(
        registration: RegistrationDTO?,
        objectDisplayName: String?,
        partnerName: String?,
        paymentTypeName: String?,
        docs: List<SettlementReceiptDocLine>,
        userName: String,
        paperWidthMm: Int,
        printedAt: LocalDateTime? = null,
        totals: SettlementReceiptTotals = SettlementReceiptTotals()
    ): ByteArray {
        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val out = ByteArrayOutputStream()
        escInit(out)
        escCharSizeNormal(out)
        out.write("\r\n".toByteArray(StandardCharsets.US_ASCII))

        // Left alignment is kept for the whole body, and header lines are centered by space
        // padding.
        escAlign(out, center = false)

        registration?.let { reg ->
            val companyName = prefer2(reg.company2, reg.company)
            if (companyName != null) {
                layout.chunkToWidth(companyName).forEach { l ->
                    lineCp1251(out, layout.centerInWidth(l))
                }
            }
            val city = prefer2(reg.city2, reg.city)
            if (city != null) {
                layout.chunkToWidth(city).forEach { l ->
                    lineCp1251(out, layout.centerInWidth(l))
                }
            }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { objName ->
            layout.chunkToWidth(objName).forEach { l ->
                lineCp1251(out, layout.centerInWidth(l))
            }
        }

        // The title and the net total both come from the income and expense sums over docs.
        val amounts = SettlementReceiptAmounts.from(docs)
        lineCp1251TitleChr20Centered(out, amounts.title)

        lineCp1251(out, "")
        // A missing partner prints "Партньор: —".
        writeLeftLines(out, layout, "Партньор: ", partnerName)
        lineCp1251(out, layout.fillLine('-'))

        for (d in docs) {
            // Document lines are wrapped with an empty prefix, so long labels continue at column
            // 0.
            for (wrapped in layout.wrapName(prefix = "", name = settlementReceiptDocLineText(d))) {
                lineCp1251(out, wrapped)
            }
        }
        lineCp1251(out, layout.fillLine('-'))

        // Prints the absolute difference between income and expense, labelled by whichever side is
        // larger.
        lineCp1251(out, layout.labelValueLine(amounts.totalLabel, fmtMoney(amounts.totalAmount)))
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            lineCp1251(out, layout.labelValueLine("Плащане:", it))
        }

        // The balance is signed, so a negative balance after the document prints with a leading
        // minus.
        totals.partnerBalanceAfter?.let { bal ->
            lineCp1251(
                out,
                layout.labelValueLine(
                    "Общо задължение след този документ:",
                    fmtSignedMoney(bal.toDouble())
                )
            )
        }

        lineCp1251(out, "")
        lineCp1251(out, "Оператор: ${userName.trim().ifEmpty { "—" }}")
        lineCp1251(out, "")

        // Dots fill the rest of the line after "Получил:", with at least eight.
        lineCp1251(out, layout.signatureLine(prefix = "Получил: "))
        lineCp1251(out, "")

        val t = printedAt ?: LocalDateTime.now()
        val datePart = t.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timePart = t.format(DateTimeFormatter.ofPattern("HH:mm"))
        escAlign(out, center = true)
        lineCp1251(out, "---  $datePart    $timePart  ---")
        escAlign(out, center = false)
        appendPromoFooter(out)

        // ESC d 3 — подаване на три реда хартия.
        out.write(byteArrayOf(0x1B, 0x64, 0x03))
        return out.toByteArray()
    }

    /** Редовете на разписка за разплащане (обикновен текст, без ESC/POS командни байтове). */
    fun buildSettlementReceiptPlainTextLines(
        registration: RegistrationDTO?,
        objectDisplayName: String?,
        partnerName: String?,
        paymentTypeName: String?,
        docs: List<SettlementReceiptDocLine>,
        userName: String,
        paperWidthMm: Int,
        forFiscalDevice: Boolean,
        fiscalPrintColumns: Int?,
        printedAt: LocalDateTime?,
        totals: SettlementReceiptTotals,
    ): List<String> {
        // Fiscal devices take their column count from FiscalFreeTextFormatter. An explicit
        // print-column count is preferred; otherwise 56 is passed when the paper is narrower than
        // 79 mm and 79 when it is not. Other printers use the 32/48 rule.
        val cols = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(cols)
        val out = mutableListOf<String>()
        // Lines are centered with padding on both sides, unlike the ESC/POS version, which pads
        // only on the left.
        if (registration != null) {
            prefer2(registration.company2, registration.company)?.let { s ->
                for (c in layout.chunkToWidth(s)) out.add(layout.centerInFullWidth(c))
            }
            prefer2(registration.city2, registration.city)?.let { s ->
                for (c in layout.chunkToWidth(s)) out.add(layout.centerInFullWidth(c))
            }
        }
        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            for (c in layout.chunkToWidth(s)) out.add(layout.centerInFullWidth(c))
        }
        val amounts = SettlementReceiptAmounts.from(docs)
        out.add(layout.centerInFullWidth(amounts.title))
        out.add("")
        // A null partner becomes "", for which wrapName returns just the trimmed prefix. The line
        // then reads "Партньор:" with no dash, unlike the ESC/POS variant.
        out.addAll(layout.wrapName("Партньор: ", partnerName ?: ""))
        out.add(layout.fillLine('-'))
        for (line in docs) {
            out.addAll(layout.wrapName("", settlementReceiptDocLineText(line)))
        }
        out.add(layout.fillLine('-'))
        // On fiscal devices each value ends two columns before the right edge.
        out.add(
            layout.labelValueLine(
                amounts.totalLabel,
                fmtMoney(amounts.totalAmount),
                if (forFiscalDevice) 2 else 0,
            )
        )
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            out.add(layout.labelValueLine("Плащане:", s, if (forFiscalDevice) 2 else 0))
        }
        // The balance is printed only when the totals carry one, signed as in the ESC/POS receipt.
        totals.partnerBalanceAfter?.let { balance ->
            out.add(
                layout.labelValueLine(
                    "Общо задължение след този документ:",
                    fmtSignedMoney(balance),
                    if (forFiscalDevice) 2 else 0,
                )
            )
        }
        out.add("")
        out.add("Оператор: " + userName.trim().ifEmpty { "—" })
        out.add("")
        out.add(layout.signatureLine("Получил: "))
        out.add("")
        val time = printedAt ?: LocalDateTime.now()
        out.add(
            layout.centerInFullWidth(
                "---  " + time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) +
                    "    " + time.format(DateTimeFormatter.ofPattern("HH:mm")) + "  ---"
            )
        )
        // The list mirrors buildSettlementReceiptEscPos line for line, minus the printer commands
        // and the promo footer.
        return out
    }

    /** Редовете на фактура (обикновен текст за принтер или касов апарат). */
    fun buildInvoicePlainTextLines(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        vatIncluded: Boolean,
        pricesAlreadyDiscounted: Boolean = true,
        objectDisplayName: String? = null,
        invoiceNumberText: String,
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        invoiceCopyLabel: String = "Оригинал",
        invoiceDate: LocalDate? = null,
        forFiscalDevice: Boolean = false,
        fiscalPrintColumns: Int? = null,
    ): List<String> {
        // The column count follows the same fiscal and paper rules as the settlement receipt.
        val cols = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(cols)
        // The writer centers with padding on both sides for fiscal devices and only on the left
        // otherwise.
        val writer = TextLineWriter(layout, forFiscalDevice)
        val date = invoiceDate ?: LocalDate.now()
        // The right inset for the totals lines: 2 on fiscal devices, 0 elsewhere.
        val valueCols = if (forFiscalDevice) 2 else 0

        // Each present registration entry is chunked and centered; absent entries are dropped.
        if (registration != null) {
            listOfNotNull(
                prefer2(registration.company2, registration.company),
                registration.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЕИК: $it" },
                registration.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЗДДС No: $it" },
                prefer2(registration.city2, registration.city)?.let { "Град: $it" },
                prefer2(registration.address2, registration.address)?.let { "Адрес: $it" },
                prefer2(registration.mol2, registration.mol)?.let { "МОЛ: $it" },
            ).forEach { writer.writeCentered(it) }
        }
        writer.blank()
        writer.writeCentered("Ф А К Т У Р А")
        if (invoiceCopyLabel.isNotBlank()) {
            writer.writeCentered(invoiceCopyLabel)
        }
        writer.writeCentered("No: $invoiceNumberText")
        writer.writeCentered("Дата на дан. съб: " + fmtInvoiceDate(date))
        writer.blank()
        writer.writeLeft("Клиент: ", partnerCompanyName)
        writer.writeLeft("ЕИК: ", partnerBulstat)
        writer.writeLeft("ЗДДС No: ", partnerTaxNo)
        writer.writeLeft("Град: ", partnerCity)
        writer.writeLeft("Адрес: ", partnerAddress)
        writer.writeLeft("МОЛ: ", partnerMol)
        writer.blank()

        // Item lines carry no running number, unlike the sale receipts.
        rows.forEachIndexed { index, row ->
            if (index == 0) {
                writer.write(layout.fillLine('-'))
            }
            for (s in layout.wrapName("", invoiceItemPrintName(row))) {
                writer.write(s)
            }
            if (receiptAttrPresent(row.lot)) {
                writer.write("Партида: " + row.lot.trim())
            }
            formatReceiptDateLine(row.lotEndDate)?.let { writer.write("Годно до: $it") }
            formatReceiptDateLine(row.lotProductionDate)?.let { writer.write("Произведено на: $it") }
            if (receiptAttrPresent(row.lotSerialNo)) {
                writer.write("Сериен No: " + row.lotSerialNo!!.trim())
            }
            if (receiptAttrPresent(row.storageLocation)) {
                writer.write("Локация: " + row.storageLocation!!.trim())
            }
            val eff = if (pricesAlreadyDiscounted) {
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent,
                )
            }
            val hasDiscount = eff > 0.0001
            // Row money is always net of VAT when the sale prices include VAT, as in the ESC/POS
            // invoice.
            val money = rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            // The original price is rebuilt from the net unit. For example, a net unit of 9.00 at
            // 10% prints "10.00 – 10 %", and at 99.999% or more the line is dropped.
            if (hasDiscount) {
                val unit = money.unit
                // Цена преди отстъпката, изчислена обратно от единичната цена.
                val original = if (eff < 99.999) unit / (1.0 - eff / 100.0) else Double.NaN
                if (original.isFinite() && abs(original - unit) > 0.0001) {
                    writer.write(
                        layout.rightAlignOriginalEnDashPercent(
                            fmtMoney(original),
                            fmtDiscountPercentForPrint(eff),
                            if (forFiscalDevice) 1 else 0,
                        )
                    )
                }
            }
            // Detail lines omit the measure and, on fiscal devices, stop one column before the
            // edge.
            writer.write(
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(money.unit),
                    fmtMoney(money.lineTotal),
                    false,
                    if (forFiscalDevice) 1 else 0,
                )
            )
            writer.write(layout.fillLine('-'))
        }

        // ДДС, натрупано по ставки (в реда на първата поява).
        val vatByRate = LinkedHashMap<Double, Double>()
        // The same per-rate accumulation as the ESC/POS invoice. Zero-rate rows count toward the
        // base only, and the rates are printed highest first.
        var taxBase = 0.0
        for (row in rows) {
            val money = rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
            taxBase += money.lineTotal
            if (rate > 0.0001) {
                vatByRate[rate] = (vatByRate[rate] ?: 0.0) + money.lineTotal * rate / 100.0
            }
        }
        writer.write(layout.labelValueLine("Данъчна основа:", fmtMoney(taxBase), valueCols))
        val vatTotal = vatByRate.values.sum()
        // As in writeInvoiceFooter, a single "ДДС:" line is used when there is at most one rate,
        // and one line per rate otherwise.
        if (vatByRate.size <= 1) {
            writer.write(layout.labelValueLine("ДДС:", fmtMoney(vatTotal), valueCols))
        } else {
            for (rate in vatByRate.keys.sortedDescending()) {
                val amount = vatByRate[rate] ?: 0.0
                val rateText = if (rate % 1.0 == 0.0) rate.toInt().toString() else fmtQty(rate)
                writer.write(layout.labelValueLine("ДДС $rateText%:", fmtMoney(amount), valueCols))
            }
        }
        writer.write(layout.fillLine('-'))
        // The total is the printed base plus the printed VAT, aligned with the same inset as the
        // other totals.
        writer.write(layout.labelValueLine("Общо:", fmtMoney(taxBase + vatTotal), valueCols))
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            writer.blank()
            writer.write("Тип плащане: $s")
        }
        writer.blank()
        writer.write("Получил: ..................")
        writer.blank()
        val signer = userName.trim().ifEmpty { "—" }
        writer.write("Съставил: ..............")
        writer.write(formatSignerNameLine(layout.width, signer))
        // Returns a snapshot copy of the writer's lines.
        return writer.lines
    }

    // Builds the plain-text receipt lines for a trade document: the company header, the partner
    // block, the item rows with their discounts and dates, the totals, and the operator line.
    fun buildTradeDocumentPlainTextLines(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        vatIncluded: Boolean,
        pricesAlreadyDiscounted: Boolean = true,
        objectDisplayName: String? = null,
        documentNumber: Int? = null,
        paymentTypeName: String? = null,
        copyLabel: String = "Оригинал",
        forFiscalDevice: Boolean = true,
        fiscalPrintColumns: Int? = null,
        unpaidAfterSettlement: Double? = null,
    ): List<String> {
        // Same width rules as the invoice, but forFiscalDevice defaults to true here.
        val columns = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(columns)
        val writer = TextLineWriter(layout, forFiscalDevice)
        // Totals are indented on fiscal devices.
        val totalsIndent = if (forFiscalDevice) 2 else 0

        // The plain-text trade document prints the full registration block, including EIK, VAT
        // number, address and MOL, unlike the ESC/POS sale header.
        registration?.let { reg ->
            listOfNotNull(
                prefer2(reg.company2, reg.company),
                reg.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЕИК: $it" },
                reg.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЗДДС No: $it" },
                prefer2(reg.city2, reg.city)?.let { "Град: $it" },
                prefer2(reg.address2, reg.address)?.let { "Адрес: $it" },
                prefer2(reg.mol2, reg.mol)?.let { "МОЛ: $it" },
            ).forEach { writer.writeCentered(it) }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            for (line in layout.chunkToWidth(name)) {
                writer.writeCentered(line)
            }
        }

        writer.blank()
        // The title and subtitle are fixed to the sale document wording whatever the data.
        writer.writeCentered("ТЪРГОВСКИ ДОКУМЕНТ")
        val subtitle = "за продажба на стоки"
        if (subtitle.isNotBlank()) {
            for (line in layout.chunkToWidth(subtitle)) {
                writer.writeCentered(line)
            }
        }
        if (copyLabel.isNotBlank()) {
            writer.writeCentered(copyLabel)
        }
        val dash = "—"
        // A missing or non-positive number prints a centered em dash.
        writer.writeCentered(documentNumber?.takeIf { it > 0 }?.let { "Документ No: $it" } ?: dash)
        writer.blank()
        writer.writeLeft("Клиент: ", partnerCompanyName)
        writer.writeLeft("Булстат: ", partnerBulstat)
        writer.writeLeft("Град: ", partnerCity)
        writer.writeLeft("Адрес: ", partnerAddress)
        writer.blank()

        rows.forEachIndexed { index, row ->
            if (index == 0) {
                writer.write(layout.fillLine('-'))
            }
            // Rows are numbered from 1 and continuation lines of long names start at column 0.
            for (line in layout.wrapName("${index + 1}. ", itemPrintName(row.item))) {
                writer.write(line)
            }
            if (receiptAttrPresent(row.lot)) {
                writer.write("Партида: " + row.lot.trim())
            }
            formatReceiptDateLine(row.lotEndDate)?.let { writer.write("Годно до: $it") }
            formatReceiptDateLine(row.lotProductionDate)?.let { writer.write("Произведено на: $it") }
            if (receiptAttrPresent(row.lotSerialNo)) {
                writer.write("Сериен No: " + row.lotSerialNo!!.trim())
            }
            if (receiptAttrPresent(row.storageLocation)) {
                writer.write("Локация: " + row.storageLocation!!.trim())
            }

            val effectiveDiscount = if (pricesAlreadyDiscounted) {
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent,
                )
            }
            val hasDiscount = effectiveDiscount > 0.0001
            // Uses gross discounted money, without removing VAT, since trade documents show the
            // prices as charged.
            val money = rowMoneyAfterDiscount(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted)
            if (hasDiscount) {
                val unit = money.unit
                // Recover the undiscounted price when the stored price already has the discount applied.
                val original = if (pricesAlreadyDiscounted) {
                    if (effectiveDiscount < 99.999) unit / (1.0 - effectiveDiscount / 100.0) else Double.NaN
                } else {
                    row.priceOut
                }
                if (original.isFinite() && abs(original - unit) > 0.0001) {
                    writer.write(
                        layout.rightAlignOriginalEnDashPercent(
                            fmtMoney(original),
                            fmtDiscountPercentForPrint(effectiveDiscount),
                            if (forFiscalDevice) 1 else 0,
                        )
                    )
                }
            }
            // The detail line keeps the measure but still stops one column short of the edge on
            // fiscal devices.
            writer.write(
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(money.unit),
                    fmtMoney(money.lineTotal),
                    true,
                    if (forFiscalDevice) 1 else 0,
                )
            )
            writer.write(layout.fillLine('-'))
        }

        // When prices include VAT, only the overall sum is printed. The unpaid line follows when
        // it is at least 0.01.
        if (vatIncluded) {
            var total = 0.0
            if (pricesAlreadyDiscounted) {
                for (row in rows) {
                    total += row.quantity * row.priceOut
                }
            } else {
                total = OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            writer.write(layout.labelValueLine("Сума:", fmtMoney(total), totalsIndent))
            unpaidAfterSettlement?.let { unpaid ->
                if (unpaid >= 0.01) {
                    writer.blank()
                    writer.write("Неплатено задължение: " + fmtMoney(unpaid))
                }
            }
        } else {
            // When prices exclude VAT, the net, the VAT and the gross are printed. For
            // pre-discounted rows each row adds quantity × price × rate/100 as VAT, e.g. 2 × 10.00
            // at 20% adds 4.00.
            var net: Double
            if (pricesAlreadyDiscounted) {
                net = 0.0
                for (row in rows) {
                    net += row.quantity * row.priceOut
                }
            } else {
                net = OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            var vat = 0.0
            if (pricesAlreadyDiscounted) {
                for (row in rows) {
                    val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
                    vat += row.quantity * row.priceOut * (rate / 100.0)
                }
            } else {
                vat = OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val gross = net + vat
            writer.write(layout.labelValueLine("Сума без ДДС:", fmtMoney(net), totalsIndent))
            writer.write(layout.labelValueLine("ДДС:", fmtMoney(vat), totalsIndent))
            writer.write(layout.fillLine('-'))
            writer.write(layout.labelValueLine("Общо:", fmtMoney(gross), totalsIndent))
            unpaidAfterSettlement?.let { unpaid ->
                if (unpaid >= 0.01) {
                    writer.blank()
                    writer.write("Неплатено задължение: " + fmtMoney(unpaid))
                }
            }
        }

        // The payment type follows the totals when it is not blank, after a blank line.
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let { payment ->
            writer.blank()
            writer.write("Тип плащане: $payment")
        }

        writer.blank()
        writer.write("Оператор: " + userName.trim().ifEmpty { dash })
        writer.blank()
        // The timestamp is always the current time; this builder has no printedAt parameter.
        val now = LocalDateTime.now()
        writer.writeCentered(
            "---  " + now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "    " +
                now.format(DateTimeFormatter.ofPattern("HH:mm")) + "  ---"
        )
        return writer.lines
    }

    /**
     * Кредитно известие – текстови редове за печат: фирма, заглавие, клиент, артикули, обобщение и подписи.
     */
    fun buildCreditNotePlainTextLines(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        vatIncluded: Boolean,
        pricesAlreadyDiscounted: Boolean = false,
        // Data for the credit note itself.
        creditNoteNumber: String,
        relatedInvoiceNumber: String,
        relatedInvoiceDate: LocalDate,
        creditNoteDate: LocalDate,
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        copyLabel: String = "ОРИГИНАЛ",
        // When true, the text columns and right padding follow the fiscal printer.
        forFiscalDevice: Boolean = false,
        fiscalPrintColumns: Int? = null,
    ): List<String> {
        // The column count follows the same fiscal and paper rules as the other plain-text
        // builders.
        val W = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        // Despite its name, width is the LineLayout; the column count is width.width.
        val width = LineLayout(W)
        val lines = TextLineWriter(width, forFiscalDevice)

        // 1) Блок: фирма
        if (registration != null) {
            val regCompany = prefer2(registration.company2, registration.company)
            // The EIK and VAT number are trimmed and dropped when empty, while the other fields go
            // through prefer2.
            val regBulstat = registration.bulstat?.trim().takeIf { !it.isNullOrEmpty() }
            val regTaxNo = registration.taxNo?.trim().takeIf { !it.isNullOrEmpty() }
            val regCity = prefer2(registration.city2, registration.city)
            val regAddress = prefer2(registration.address2, registration.address)
            val regMol = prefer2(registration.mol2, registration.mol)
            listOf(
                regCompany,
                regBulstat?.let { "ЕИК: $it" },
                regTaxNo?.let { "ЗДДС No: $it" },
                regCity?.let { "Град: $it" },
                regAddress?.let { "Адрес: $it" },
                regMol?.let { "МОЛ: $it" },
            ).filterNotNull().forEach { lines.writeCentered(it) }
        }

        lines.blank()
        // The title and all document identifiers are centered through the writer, so long values
        // are chunked rather than cut off.
        lines.writeCentered("КРЕДИТНО ИЗВЕСТИЕ")
        if (copyLabel.isNotBlank()) {
            lines.writeCentered(copyLabel)
        }
        lines.writeCentered("No: $creditNoteNumber")
        lines.writeCentered("дата на дан. съб: ${fmtInvoiceDate(creditNoteDate)}")
        lines.writeCentered("към Фактура No: $relatedInvoiceNumber")
        lines.writeCentered("от ${fmtInvoiceDate(relatedInvoiceDate)}")
        lines.blank()

        // 2) Блок: клиент
        lines.writeLeft("Клиент: ", partnerCompanyName)
        lines.writeLeft("ЕИК: ", partnerBulstat)
        lines.writeLeft("ЗДДС No: ", partnerTaxNo)
        lines.writeLeft("Град: ", partnerCity)
        lines.writeLeft("Адрес: ", partnerAddress)
        lines.writeLeft("МОЛ: ", partnerMol)
        lines.blank()

        // 3) Артикули
        rows.forEachIndexed { idx, row ->
            if (idx == 0) lines.write(width.fillLine('-'))
            // Credit-note items carry no numbering, VAT suffix, lot lines or discount line, only
            // the name and the detail line.
            width.wrapName("", itemPrintName(row.item)).forEach { lines.write(it) }
            val rm = rowMoneyExVat(
                row,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                pricesAlreadyDiscounted = pricesAlreadyDiscounted,
                salePricesIncludeVat = vatIncluded,
            )
            // The measure is shown only off fiscal devices, and the fiscal inset keeps one free
            // column on the right.
            val detail = width.rightAlignDetail(
                fmtQty(row.quantity),
                measureLabel(row.item),
                fmtMoney(rm.unit),
                fmtMoney(rm.lineTotal),
                includeMeasure = !forFiscalDevice,
                rightInset = if (forFiscalDevice) 1 else 0,
            )
            lines.write(detail)
            lines.write(width.fillLine('-'))
        }

        // 4) Обобщение: основа, ДДС и общо.
        val vatByRate = mutableMapOf<Double, Double>()
        // The totals are rebuilt row by row from net money. Only the overall VAT is printed, with
        // no per-rate lines.
        var taxableTotal = 0.0
        rows.forEach { row ->
            val rm = rowMoneyExVat(
                row,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                pricesAlreadyDiscounted = pricesAlreadyDiscounted,
                salePricesIncludeVat = vatIncluded,
            )
            val r = row.vatRatePercent.coerceIn(0.0, 100.0)
            taxableTotal += rm.lineTotal
            if (r > 0.0001) vatByRate[r] = (vatByRate[r] ?: 0.0) + rm.lineTotal * r / 100.0
        }
        val vatTotalAll = vatByRate.values.sum()
        val grandTotal = taxableTotal + vatTotalAll
        // A right inset of 2 on fiscal devices, matching the invoice totals.
        val rpad = if (forFiscalDevice) 2 else 0
        lines.write(width.labelValueLine("Данъчна основа:", fmtMoney(taxableTotal), valueRightInset = rpad))
        lines.write(width.labelValueLine("ДДС:", fmtMoney(vatTotalAll), valueRightInset = rpad))
        lines.write(width.fillLine('-'))
        lines.write(width.labelValueLine("Общо:", fmtMoney(grandTotal), valueRightInset = rpad))
        // Prints the payment line only for a non-blank payment type name.
        if (!paymentTypeName.isNullOrBlank() && paymentTypeName.trim().isNotEmpty()) {
            lines.blank()
            lines.write("Тип плащане: ${paymentTypeName.trim()}")
        }

        // 5) Подписи
        lines.blank()
        lines.write("Получил: ..................")
        lines.blank()
        val creator = userName.trim().ifEmpty { "—" }
        lines.write("Съставил: ..............")
        // The signer's name is right-aligned under "Съставил:", using the layout's column count.
        lines.write(formatSignerNameLine(width.width, creator))
        return lines.lines
    }

    /**
     * Касови бонове на ДУ: само артикули + обобщение.
     * При [pricesAlreadyDiscounted] редовете и [paidAmount]/[documentTotal] са вече след отстъпка – без отстъпка от документа или реда.
     * При [isSettlementReceipt] — само артикулите и ред „Общо“ с [documentTotal] (без ДДС таблица / остатъци).
     */
    fun buildFiscalFreeTextLines(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        documentNumber: Int?,
        lineWidth: Int = 42,
        vatIncluded: Boolean = true,
        paidAmount: Double,
        documentTotal: Double,
        unpaidDebtBeforePayment: Double? = null,
        pricesAlreadyDiscounted: Boolean = false,
        isSettlementReceipt: Boolean = false,
        documentDate: String? = null,
    ): List<String> {
        // The line width comes straight from the caller (42 by default), not from paper-width
        // rules.
        val width = LineLayout(lineWidth)
        val lines = mutableListOf<String>()
        // The header is printed only when the document number is positive, with the date appended
        // when it can be read.
        formatFiscalDocumentHeaderLine(documentNumber, documentDate)?.let { headerTxt ->
            lines.add(width.centerInFullWidth(headerTxt))
            lines.add("")
        }

        rows.forEachIndexed { idx, row ->
            if (idx == 0) lines.add(width.fillLine('-'))
            // Item names carry the fiscal VAT group and rate suffix.
            width.wrapName("", fiscalItemPrintName(row)).forEach { lines.add(it) }
            appendOrderRowLotLines(lines, row)
            val eff = if (pricesAlreadyDiscounted) {
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent,
                )
            }
            val hasDisc = eff > 0.0001
            // Unit prices are computed here without removing VAT. Pre-discounted rows keep
            // priceOut; otherwise the percentage is applied, e.g. 10.00 at 20% gives 8.00.
            val rm = if (pricesAlreadyDiscounted) {
                RowMoney(row.priceOut, row.quantity * row.priceOut)
            } else {
                val unit = if (hasDisc) row.priceOut * (1.0 - eff / 100.0) else row.priceOut
                RowMoney(unit, row.quantity * unit)
            }
            if (hasDisc) {
                // For pre-discounted rows the full price is rebuilt by division. At 100% this
                // gives infinity, or NaN for a zero price, and the isFinite check drops the line.
                val fullUnit = if (pricesAlreadyDiscounted) {
                    rm.unit / (1.0 - eff / 100.0)
                } else {
                    row.priceOut
                }
                if (fullUnit.isFinite() && abs(fullUnit - rm.unit) > 0.0001) {
                    lines.add(
                        width.rightAlignOriginalEnDashPercent(
                            fmtMoney(fullUnit),
                            fmtDiscountPercentForPrint(eff),
                            rightInset = 1,
                        ),
                    )
                }
            }
            lines.add(
                width.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(rm.unit),
                    fmtMoney(rm.lineTotal),
                    includeMeasure = false,
                    rightInset = 1,
                ),
            )
            lines.add(width.fillLine('-'))
        }

        // Settlement receipts stop after the items with a single inset "Общо" line. Its amount is
        // the document total, raised to zero if negative.
        if (isSettlementReceipt) {
            lines.add(fiscalSettlementTotalLine("Общо", documentTotal.coerceAtLeast(0.0), lineWidth))
            return lines.map { it.trimEnd() }
        }

        // When there is earlier unpaid debt, the receipt shows the debt, the payment capped at the
        // debt and any remainder above 0.009, and returns without document totals. For example,
        // debt 50 with payment 30 leaves 20, and payment 80 shows 50 paid and no remainder.
        val unpaid = unpaidDebtBeforePayment?.coerceAtLeast(0.0)
        if (unpaid != null && unpaid > 0.0001) {
            lines.add(compactMoneyLine("Неплатено задължение", unpaid, lineWidth))
            val paidNow = paidAmount.coerceAtMost(unpaid)
            val remaining = (unpaid - paidNow).coerceAtLeast(0.0)
            lines.add(compactMoneyLine("Платено", paidNow, lineWidth))
            if (remaining > 0.009) {
                lines.add(compactMoneyLine("Остава", remaining, lineWidth))
            }
            return lines.map { it.trimEnd() }
        }

        // When prices include VAT, the total printed is the caller's documentTotal; it is not
        // summed from the rows.
        if (vatIncluded) {
            lines.add(compactMoneyLine("Общо", documentTotal, lineWidth))
        } else {
            val net = if (pricesAlreadyDiscounted) {
                rows.sumOf { it.quantity * it.priceOut }
            } else {
                OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val vat = if (pricesAlreadyDiscounted) {
                rows.sumOf { row ->
                    val r = row.vatRatePercent.coerceIn(0.0, 100.0)
                    row.quantity * row.priceOut * (r / 100.0)
                }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            lines.add(compactMoneyLine("Без ДДС", net, lineWidth))
            lines.add(compactMoneyLine("ДДС", vat, lineWidth))
            lines.add(compactMoneyLine("Общо", net + vat, lineWidth))
        }

        // The payment is capped at the document total. For example, a total of 40.00 with 25.00
        // paid prints "Остава: 15.00", and overpayment prints only the total as paid.
        val paidNow = paidAmount.coerceAtMost(documentTotal)
        val remaining = (documentTotal - paidNow).coerceAtLeast(0.0)
        lines.add(compactMoneyLine("Платено", paidNow, lineWidth))
        if (remaining > 0.009) {
            lines.add(compactMoneyLine("Остава", remaining, lineWidth))
        }
        // Trailing spaces are stripped from every line, including the right padding added by
        // centerInFullWidth.
        return lines.map { it.trimEnd() }
    }

    /**
     * Plain "label: amount" with no alignment, cut at lineWidth when longer.
     */
    private fun compactMoneyLine(label: String, amount: Double, lineWidth: Int): String {
        val line = "$label: ${fmtMoney(amount)}"
        return if (line.length <= lineWidth) line else line.take(lineWidth)
    }

    /** Двуколонен ред „етикет: сума“ за ширина [lineWidth]. */
    fun fiscalSettlementTotalLine(label: String, amount: Double, lineWidth: Int): String =
        LineLayout(lineWidth).labelValueLine("$label:", fmtMoney(amount), 2, 2)

    /**
     * The en dash placed between the original price and the percentage on discount lines.
     */
    private const val DISCOUNT_DASH = "\u2013"
    /**
     * Used both to parse and to print dates in formatReceiptDocumentDate.
     */
    private const val RECEIPT_DATE_PATTERN = "dd.MM.yyyy"

    /**
     * The text pieces the UI preview renders for one operation row. discountLine is null when no
     * discount line should appear.
     */
    data class OperationReceiptUiPreview(
        val nameLine: String,
        val attributeLines: List<String>,
        val discountLine: String?,
        val detailPrefix: String,
        val lineTotal: String
    )

    // ── Фискален документ ────────────────────────

    /**
     * Ред с номер на документа и, когато има дата: `Док. No: 231/11.05.2025`, иначе: `Док. No: 231`.
     * При липсващ или неположителен номер → `null`.
     */
    fun formatFiscalDocumentHeaderLine(documentNumber: Int?, documentDate: String?): String? {
        /**
         * Returns null for a null, zero or negative number, so callers skip the header and its
         * blank line.
         */
        val d = documentNumber?.takeIf { it > 0 } ?: return null
        /**
         * The date is appended after a slash only when formatReceiptDocumentDate returns
         * something.
         */
        val datePartForLine = formatReceiptDocumentDate(documentDate)
        return if (datePartForLine != null) "Док. No: $d/$datePartForLine" else "Док. No: $d"
    }

    /**
     * Дата в дд.мм.гггг (от ISO или дд.мм.гггг, първите 10 символа).
     * Ако не се разчете → първите 10 символа; празен вход → `null`.
     */
    fun formatReceiptDocumentDate(raw: String?): String? {
        // Blank or null input returns null. Otherwise only the first ten characters are
        // considered.
        val t0 = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val dIso = t0.take(10)
        try {
            // An ISO date (YYYY-MM-DD) in the first ten characters is reformatted as dd.MM.yyyy.
            return LocalDate.parse(dIso).format(DateTimeFormatter.ofPattern(RECEIPT_DATE_PATTERN))
        } catch (_: Throwable) {
            // не е ISO дата — опитваме дд.мм.гггг
        }
        // A value already in dd.MM.yyyy is parsed and re-printed unchanged. Anything else returns
        // the first ten characters as they are, e.g. "abc" stays "abc".
        return try {
            LocalDate.parse(dIso, DateTimeFormatter.ofPattern(RECEIPT_DATE_PATTERN))
                .format(DateTimeFormatter.ofPattern(RECEIPT_DATE_PATTERN))
        } catch (_: Throwable) {
            dIso
        }
    }


    /**
     * Only 57 mm paper gets 32 columns. Every other width, such as 58 or 80, gets 48.
     */
    fun lineColumnsForPaperWidthMm(paperWidthMm: Int): Int = when (paperWidthMm) {
        57 -> 32
        else -> 48
    }

    /**
     * Fits text to a fixed number of character columns. Each method counts String length, one
     * column per character, and never breaks at word boundaries.
     */
    private class LineLayout(val width: Int) {
        /** Центрира текста с водещи интервали (без запълване отдясно). */
        fun centerInWidth(text: String): String {
            // Pads only on the left, with the odd leftover column falling on the right. For
            // example, "Title" at width 32 gets 13 leading spaces. Longer text is cut, not
            // wrapped, and blank text returns "".
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            val pad = (width - t.length) / 2
            return " ".repeat(pad.coerceAtLeast(0)) + t
        }

        /**
         * Pads both sides to exactly the width, with the extra space on the right. For example, 5
         * characters at width 32 get 13 spaces before and 14 after.
         */
        fun centerInFullWidth(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            val free = width - t.length
            val left = free / 2
            return " ".repeat(left) + t + " ".repeat(free - left)
        }

        /**
         * Cuts hard at the width and trims leading spaces from each continuation. Blank text
         * yields an empty list, so callers print nothing for it.
         */
        fun chunkToWidth(text: String): List<String> {
            val rest = text.trim()
            if (rest.isEmpty()) return emptyList()
            val out = ArrayList<String>()
            var r = rest
            while (r.isNotEmpty()) {
                out.add(r.take(width))
                r = r.drop(width).trimStart()
            }
            return out
        }

        fun fillLine(ch: Char): String = ch.toString().repeat(width)

        /**
         * The first line holds the prefix plus as much of the name as fits, and later lines use
         * the full width. For example, width 32 with prefix "1. " leaves 29 characters, so a
         * 40-character name gives 29 characters on line one and 11 on line two. When the prefix
         * leaves fewer than 8 columns, a single truncated line is returned.
         */
        fun wrapName(prefix: String, name: String): List<String> {
            val n = width - prefix.length
            if (n < 8) return listOf((prefix + name).take(width))
            val out = ArrayList<String>()
            var rest = name.trim()
            // A blank name returns just the trimmed prefix; callers that want a dash pass it
            // through dashIfBlank first.
            if (rest.isEmpty()) return listOf(prefix.trimEnd())
            out.add(prefix + rest.take(n))
            rest = rest.drop(n).trimStart()
            while (rest.isNotEmpty()) {
                out.add(rest.take(width))
                rest = rest.drop(width).trimStart()
            }
            return out
        }

        fun rightAlignDetail(
            qty: String,
            measure: String,
            unitPrice: String,
            lineGross: String,
            includeMeasure: Boolean = true,
            rightInset: Int = 0
        ): String {
            // The inset shortens the usable width, with at least one column kept. The text is then
            // right-aligned within it. For example, at width 32 with inset 1, "2.000 x 4.50 =
            // 9.00" (19 characters) gets 12 leading spaces.
            val safeInset = rightInset.coerceAtLeast(0)
            val lineW = (width - safeInset).coerceAtLeast(1)
            var s = if (includeMeasure) {
                "$qty   $measure x   $unitPrice =   $lineGross"
            } else {
                "$qty x $unitPrice = $lineGross"
            }
            // Over-long detail text keeps its left part and loses characters from the right end.
            if (s.length >= lineW) return s.take(lineW)
            return s.padStart(lineW)
        }

        /** [originalUnitPrice]+" – "+[percentForPrint]+" %" — отделен ред, надясно, без qty. */
        fun rightAlignOriginalEnDashPercent(
            originalUnitPrice: String,
            percentForPrint: String,
            rightInset: Int = 0
        ): String {
            // Same inset and right-alignment rules as rightAlignDetail, applied to "price – p %".
            val safeInset = rightInset.coerceAtLeast(0)
            val lineW = (width - safeInset).coerceAtLeast(1)
            val s = "$originalUnitPrice $DISCOUNT_DASH $percentForPrint %"
            if (s.length >= lineW) return s.take(lineW)
            return s.padStart(lineW)
        }

        /** "– "+[percentForPrint]+" %", подравнено надясно. */
        fun rightAlignDashPercent(percentForPrint: String, rightInset: Int = 0): String {
            // Same inset and alignment rules, applied to "– p %" alone for reprints.
            val safeInset = rightInset.coerceAtLeast(0)
            val lineW = (width - safeInset).coerceAtLeast(1)
            val s = "$DISCOUNT_DASH $percentForPrint %"
            if (s.length >= lineW) return s.take(lineW)
            return s.padStart(lineW)
        }

        /**
         * Dots fill the remaining columns after the trimmed prefix, with at least 8 of them. For
         * example, "Получил:" at width 32 gets 24 dots.
         */
        fun signatureLine(prefix: String, padChar: Char = '.'): String {
            val left = prefix.trimEnd()
            val counts = (width - left.length).coerceAtLeast(8)
            return left + padChar.toString().repeat(counts)
        }

        /** Ляво label, дясно стойност в една линия (с безопасен fallback при дълъг текст). */
        fun labelValueLine(
            label: String,
            value: String,
            valueRightInset: Int = 0,
            labelLeftInset: Int = 0
        ): String {
            // The label goes left and the value right within the width minus both insets. Because
            // contentW is raised to at least label + value + 1, a pair too long for the width is
            // returned as label, one space, value, longer than the width.
            val left = " ".repeat(labelLeftInset.coerceAtLeast(0))
            val l = label.trimEnd()
            val v = value.trim()
            val contentW = (width - valueRightInset.coerceAtLeast(0) - labelLeftInset.coerceAtLeast(0))
                .coerceAtLeast(l.length + v.length + 1)
            if (l.length + v.length + 1 > contentW) return (left + l + " " + v).take(width)
            // For example, width 32 with "Платено:" and "12.50" gives 19 spaces between them. With
            // a right inset of 2 the line is 30 characters long, so the value stops two columns
            // short of the edge.
            val gap = (contentW - l.length - v.length).coerceAtLeast(1)
            return left + l + " ".repeat(gap) + v
        }

        /**
         * Многоредов текст: празните редове се пропускат,
         * всеки ред се нарязва на [width] символа.
         */
        fun wrapNoteLines(note: String): List<String> {
            // \r\n and lone \r are normalized to \n before splitting, so notes from any platform
            // break into the same lines.
            val lines = note.trim()
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split('\n')
            if (lines.isEmpty()) return emptyList()
            val out = ArrayList<String>()
            for (ln in lines) {
                var rest = ln.trim()
                // Blank note lines are dropped, and each remaining line is hard-wrapped to the
                // width.
                if (rest.isEmpty()) continue
                while (rest.isNotEmpty()) {
                    out.add(rest.take(width))
                    rest = rest.drop(width).trimStart()
                }
            }
            return out
        }
    }

    /**
     * A unit price and the line total for one row, after discount and, when requested, with VAT
     * removed.
     */
    private data class RowMoney(val unit: Double, val lineTotal: Double)

    /**
     * One settled document on a settlement receipt. The builders print its label, number and date
     * and use amount with isIncome to compute the net total.
     */
    data class SettlementReceiptDocLine(
        val operationLabel: String,
        val operationType: Int,
        val documentNumber: Int,
        val dateText: String?,
        val amount: Double,
        val isIncome: Boolean,
        val openDebtBefore: Double = 0.0
    )

    /**
     * The receipt builders read partnerBalanceAfter, and a null value omits the balance line.
     */
    data class SettlementReceiptTotals(
        val totalDebtBefore: Double = 0.0,
        val paidAmount: Double = 0.0,
        val partnerBalanceAfter: Double? = null
    )

    /**
     * Summarizes the income/expense mix of the settled documents for the title and the net total.
     */
    private data class SettlementReceiptAmounts(
        val allIncome: Boolean,
        val allExpense: Boolean,
        val incomeSum: Double,
        val expenseSum: Double
    ) {
        /**
         * The title depends on the mix: all income, all expense, or mixed. An empty list sets both
         * flags false and so gets the mixed title.
         */
        val title: String
            get() = when {
                allIncome -> "ПРИХОДЕН КАСОВ ОРДЕР"
                allExpense -> "РАЗХОДЕН КАСОВ ОРДЕР"
                else -> "ПРИХОД / РАЗХОД"
            }

        // The net settled sum, labelled by its direction.
        val totalLabel: String
            get() = if (expenseSum - incomeSum > 0.0001) "Разход:" else "Приход:"

        val totalAmount: Double
            get() = abs(incomeSum - expenseSum)

        companion object {
            // Sums the amounts by direction. The all-income and all-expense flags require at least
            // one document.
            fun from(docs: List<SettlementReceiptDocLine>): SettlementReceiptAmounts {
                val incomeSum = docs.filter { it.isIncome }.sumOf { it.amount }
                val expenseSum = docs.filter { !it.isIncome }.sumOf { it.amount }
                val allIncome = docs.isNotEmpty() && docs.all { it.isIncome }
                val allExpense = docs.isNotEmpty() && docs.all { !it.isIncome }
                return SettlementReceiptAmounts(
                    allIncome = allIncome,
                    allExpense = allExpense,
                    incomeSum = incomeSum,
                    expenseSum = expenseSum
                )
            }
        }
    }

    /**
     * Collects plain-text lines for the invoice, trade document and credit note builders. It
     * chooses fiscal-style or left-padded centering and applies dashIfBlank to labelled values.
     */
    private class TextLineWriter(
        private val L: LineLayout,
        private val fiscalDevice: Boolean = false
    ) {
        private val _lines = mutableListOf<String>()

        /**
         * Returns a copy, so later writes do not change a list already handed out.
         */
        val lines: List<String>
            get() = _lines.toList()

        fun write(text: String) {
            // Only trailing CR and LF are stripped; trailing spaces, such as the padding from
            // centerInFullWidth, are kept.
            _lines.add(text.trimEnd('\n', '\r'))
        }

        fun blank() = write("")

        /**
         * Each chunk is centered in full width on fiscal devices and with left padding otherwise;
         * blank text writes nothing.
         */
        fun writeCentered(text: String) {
            L.chunkToWidth(text).forEach { chunk ->
                val line = if (fiscalDevice) L.centerInFullWidth(chunk) else L.centerInWidth(chunk)
                write(line)
            }
        }

        fun writeLeft(prefix: String, value: String?) {
            // A missing value prints the prefix followed by an em dash, wrapped like item names.
            val v = dashIfBlank(value)
            L.wrapName(prefix, v).forEach { write(it) }
        }
    }
}
