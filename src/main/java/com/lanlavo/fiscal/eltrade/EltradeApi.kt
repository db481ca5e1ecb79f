/*
 * Turns fiscal documents and service actions into Eltrade ISL commands. Each goes through the
 * private send, which adapts the text with EltradeText.forDevice, wraps it with EltradeRequest.of
 * and hands it to the protocol with a hint naming the step. printFiscalSale runs open, detail
 * text, sale lines, one payment, the optional buyer block and close, in that order. printStorno
 * follows the same order with a status check after every step. printNonFiscal opens, prints each
 * line and closes.
 */
package com.lanlavo.fiscal.eltrade

import com.lanlavo.fiscal.FiscalInvoiceBuyer
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPaymentKind
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalReceiptPrinter
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Eltrade ISL commands over [EltradeProtocol]: comma-separated text fields, the receipt opened
 * with the Н-18 command 0x90 (operator, UNP, invoice or storno data).
 */
class EltradeApi(private val protocol: EltradeProtocol) {

    /** cmd 90: model, type, firmware, checksum, switches, serial, FM (see EltradeInfoParser). */
    fun diagnosticInfo(): EltradeResponse = send(CMD_DIAGNOSTIC, hint = "Диагностика")

    /** cmd 69: "0" closes the day (Z), "2" only prints it (X). */
    fun printDailyReport(zReport: Boolean): EltradeResponse =
        send(CMD_DAILY_REPORT, if (zReport) "0" else "2", if (zReport) "Z отчет" else "X отчет")

    /**
     * Sends the phone's current local time as dd-MM-yy HH:mm:ss.
     */
    fun setDateTime(): EltradeResponse =
        send(CMD_SET_DATE_TIME, LocalDateTime.now().format(DEVICE_DATE_TIME), "Дата/час")

    fun printDuplicate(): EltradeResponse = send(CMD_DUPLICATE, "1", "Дубликат")

    fun voidReceipt(): EltradeResponse = send(CMD_CANCEL_RECEIPT, hint = "Анулиране")

    /** cmd 70: a positive amount is a cash in, a negative one a cash out. */
    fun cashTransfer(amount: BigDecimal): EltradeResponse =
        send(CMD_CASH_IN_OUT, formatAmount(amount), "Служебен внос/износ")

    fun lastReceiptNumber(): EltradeResponse = send(CMD_LAST_RECEIPT_NUMBER, hint = "Номер бон")

    /** Opens a fiscal receipt that carries only comment lines (the test receipt). */
    fun openCommentReceipt(operator: String): EltradeResponse =
        send(CMD_OPEN_FISCAL, "${operator.trim()},", "Отваряне бон")

    fun addFreeText(text: String): EltradeResponse = send(CMD_FREE_TEXT, text, "Свободен текст")

    /** cmd 53 with nothing after the TAB: the device pays the whole sum in cash. */
    fun calculateTotalAuto(): EltradeResponse = send(CMD_TOTAL, "\t", "Плащане")

    fun closeReceipt(): EltradeResponse = send(CMD_CLOSE_FISCAL, hint = "Затваряне бон")

    /**
     * The buyer is validated before anything is sent, so an invalid invoice buyer throws without
     * opening a receipt.
     */
    fun printFiscalSale(document: FiscalSaleDocument) {
        val buyer = document.invoiceBuyer
        buyer?.let { FiscalReceiptPrinter.validateInvoiceBuyer(it) }
        // A blank operator becomes "1". Example: operator "3" with no UNP and no buyer gives "3,",
        // because the empty UNP stays in the list; with a UNP and a buyer the third field is "I".
        val fields = listOfNotNull(
            document.operatorNumber.trim().ifBlank { "1" },
            document.uniqueSaleNumber?.trim().orEmpty(),
            "I".takeIf { buyer != null },
        )
        send(CMD_OPEN_FISCAL, fields.joinToString(","), if (buyer != null) "Отваряне фактура" else "Отваряне бон")
        FiscalReceiptPrinter.wrappedDetailLines(document).forEach { addFreeText(it) }
        document.lines.forEach { registerSale(it, "Регистриране стока") }
        // The amount paid is fiscalTotal of the document, not the first payment's amount. A
        // document without payments throws here.
        val payment = document.payments.firstOrNull()
            ?: throw EltradeException("Липсва плащане за фискален бон.")
        // The whole receipt is paid with the first payment's kind, as on the other brands.
        pay(payment.kind, FiscalReceiptPrinter.fiscalTotal(document), "Плащане")
        // The buyer block of an invoice goes after the payment and before the close.
        buyer?.let { send(CMD_CUSTOMER_DATA, buyerPayload(it), "Данни за купувач") }
        closeReceipt()
    }

    fun printStorno(document: FiscalStornoDocument) {
        // Seven comma-joined fields: operator (blank becomes 1), original UNP, "S", original FM
        // number, reason code, original receipt number and the converted date and time.
        val fields = listOf(
            document.operatorNumber.trim().ifBlank { "1" },
            document.originalUnp.trim(),
            "S",
            document.originalFmNumber.trim(),
            stornoReason(document.stornoReason),
            document.originalReceiptNumber.trim(),
            stornoDateTime(document.originalDateTime),
        )
        // Every storno step's response passes through requireStornoStatusOk with that step's name,
        // unlike the sale flow.
        send(CMD_OPEN_FISCAL, fields.joinToString(","), "Отваряне сторно").requireStornoStatusOk("Отваряне сторно")
        FiscalReceiptPrinter.wrappedStornoDetailLines(document).forEach { addFreeText(it) }
        document.lines.forEach { registerSale(it, "Сторно стока").requireStornoStatusOk("Сторно стока") }
        val payment = document.payments.firstOrNull()
            ?: throw EltradeException("Липсва плащане за сторно.")
        // Unlike a sale, a storno pays the first payment's own amount.
        pay(payment.kind, payment.amount, "Плащане сторно").requireStornoStatusOk("Плащане сторно")
        closeReceipt().requireStornoStatusOk("Затваряне сторно")
    }

    fun printNonFiscal(document: FiscalNonFiscalDocument) {
        send(CMD_OPEN_NON_FISCAL, hint = "Отваряне нефискален бон")
        FiscalReceiptPrinter.linesForNonFiscalPrint(document).forEach { line ->
            // A blank line is sent as one space, so the empty row still prints.
            send(CMD_NON_FISCAL_TEXT, line.ifBlank { " " }, "Нефискален текст")
        }
        send(CMD_CLOSE_NON_FISCAL, hint = "Затваряне нефискален бон")
    }

    /**
     * A short non-fiscal receipt that brings a device back after a storno it did not answer;
     * each step is best-effort, since a device that is fine may refuse none of them.
     */
    fun wakeAfterStuckStorno() {
        // Each step is wrapped separately, so a failed open still lets the close be tried.
        runCatching { send(CMD_OPEN_NON_FISCAL, hint = "Събуждане") }
        runCatching { send(CMD_CLOSE_NON_FISCAL, hint = "Събуждане") }
    }

    private fun registerSale(line: FiscalSaleLine, hint: String): EltradeResponse {
        // The name is made device-safe, then cut to ITEM_TEXT_MAX characters.
        val name = EltradeText.forDevice(line.name.trim()).take(ITEM_TEXT_MAX)
        val taxGroup = FiscalVatGroupParser.fromVatGroupName(line.vatGroup)
            ?: line.vatGroup.trim().take(1).ifBlank { "Б" }
        val price = line.unitPrice.setScale(2, RoundingMode.HALF_UP).toPlainString()
        val quantity = line.quantity.setScale(3, RoundingMode.HALF_UP).toPlainString()
        // Example: "Хляб", group Б, price 1.5 and quantity 2 give the name, a TAB, then
        // Б1.50*2.000. The price is rounded half up to two places and the quantity to three.
        return send(CMD_SALE, "$name\t$taxGroup$price*$quantity", hint)
    }

    private fun pay(kind: FiscalPaymentKind, amount: BigDecimal, hint: String): EltradeResponse {
        val label = FiscalPaymentKindResolver.eltradePaymentLabel(kind)
        // Example: CASH for 12.3 sends the resolver's label, a TAB, then P12.30.
        return send(CMD_TOTAL, "$label\t${paidMode(kind)}${formatAmount(amount)}", hint)
    }

    // The ISL payment codes: P cash, L cards, M bank transfer, C vouchers, N cheque / on credit.
    private fun paidMode(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "P"
        FiscalPaymentKind.CREDIT_CARD, FiscalPaymentKind.DEBIT_CARD -> "L"
        FiscalPaymentKind.BANK -> "M"
        FiscalPaymentKind.VOUCHER -> "C"
        FiscalPaymentKind.ON_CREDIT -> "N"
    }

    /** Bulstat, seller, receiver, client, VAT number, address (two lines joined by LF). */
    private fun buyerPayload(buyer: FiscalInvoiceBuyer): String {
        // Only non-empty trimmed lines are kept, so a single address line carries no LF.
        val address = listOf(buyer.addressLine1.trim(), buyer.addressLine2.trim())
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        // TAB-joined fields. The Bulstat keeps only digits, the second field is always empty, and
        // the receiver falls back to the buyer name when mol is blank.
        return listOf(
            buyer.bulstat.filter { it.isDigit() },
            "",
            buyer.mol.trim().ifBlank { buyer.buyerName.trim() },
            buyer.buyerName.trim(),
            buyer.vatNumber.trim(),
            address,
        ).joinToString("\t")
    }

    /** "O" operator error, "R" return or claim, "T" reduction of the tax base. */
    private fun stornoReason(reason: String): String = when (reason.trim()) {
        "0", "E", "O" -> "O"
        "2", "T" -> "T"
        else -> "R"
    }

    // The storno form keeps the device's "dd-MM-yy HH:mm:ss [DST]"; 0x90 wants yyyy-MM-ddTHH:mm:ss.
    private fun stornoDateTime(raw: String): String {
        // Only the exact suffixes " DST" and " dst" are removed. Two-digit years parse into
        // 2000–2099. Text that does not fit the pattern is sent trimmed but otherwise unchanged.
        val trimmed = raw.trim().removeSuffix(" DST").removeSuffix(" dst").trim()
        return runCatching { LocalDateTime.parse(trimmed, DEVICE_DATE_TIME).format(STORNO_DATE_TIME) }
            .getOrDefault(trimmed)
    }

    /**
     * Example: 15 gives "15.00", and -7.505 gives "-7.51", since HALF_UP rounds a tie away from
     * zero.
     */
    private fun formatAmount(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun send(command: Int, data: String = "", hint: String): EltradeResponse =
        protocol.send(EltradeRequest.of(command, EltradeText.forDevice(data)), hint)

    companion object {
        private const val CMD_OPEN_NON_FISCAL = 0x26
        private const val CMD_CLOSE_NON_FISCAL = 0x27
        private const val CMD_NON_FISCAL_TEXT = 0x2A
        private const val CMD_SALE = 0x31
        private const val CMD_TOTAL = 0x35
        private const val CMD_FREE_TEXT = 0x36
        private const val CMD_CLOSE_FISCAL = 0x38
        private const val CMD_CUSTOMER_DATA = 0x39
        private const val CMD_CANCEL_RECEIPT = 0x3C
        private const val CMD_SET_DATE_TIME = 0x3D
        private const val CMD_DAILY_REPORT = 0x45
        private const val CMD_CASH_IN_OUT = 0x46
        private const val CMD_DIAGNOSTIC = 0x5A
        private const val CMD_DUPLICATE = 0x6D
        private const val CMD_LAST_RECEIPT_NUMBER = 0x71
        private const val CMD_OPEN_FISCAL = 0x90
        // Maximum characters of an item name in a sale command.
        private const val ITEM_TEXT_MAX = 30
        // Also the format setDateTime sends.
        private val DEVICE_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US)
        private val STORNO_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    }
}
