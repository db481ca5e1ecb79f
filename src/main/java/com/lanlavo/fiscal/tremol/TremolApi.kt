/*
 * Builds semicolon-separated text payloads for a Tremol fiscal device and sends each one through
 * TremolProtocol.send, with a command byte from TremolConstants and a short hint. The print
 * methods run a whole document in a fixed order: a quiet abort of any open receipt, an open
 * command, free-text detail lines, one goods line per sale line, the first payment only, then a
 * close. Each close is followed by a long readiness wait. Operator, password, amount and text
 * fields are trimmed, rounded, truncated or space-padded here, so the device receives fixed
 * widths. The class keeps no state besides the protocol.
 */
package com.lanlavo.fiscal.tremol

import com.lanlavo.fiscal.FiscalFreeTextFormatter
import com.lanlavo.fiscal.FiscalInvoiceBuyer
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalPaymentLine
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class TremolApi(private val protocol: TremolProtocol) {
    fun readDeviceInfo(): RawDeviceInfo {
        val versionResponse = protocol.send(TremolConstants.CMD_VERSION, hint = "Версия")
        val fdResponse = protocol.send(TremolConstants.CMD_READ_FD_NUMBERS, hint = "FD номера")
        // Makes two round trips, version and then FD numbers, and the parser combines both data
        // texts.
        return TremolInfoParser.parseRawDeviceInfo(versionResponse.dataText, fdResponse.dataText)
    }
    fun getStatus(): TremolResponse {
        return protocol.send(TremolConstants.CMD_GET_STATUS, hint = "Статус")
    }
    fun setDateTime(now: LocalDateTime = LocalDateTime.now()): TremolResponse {
        // Two-digit year and 24-hour clock; Locale.US keeps the output independent of the default
        // locale.
        val dt = now.format(DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US))
        return protocol.send(TremolConstants.CMD_SET_DATE_TIME, dt, "Дата/час")
    }
    fun printDailyReport(zero: Boolean): TremolResponse {
        // One command prints both reports; the single-letter payload selects which.
        val payload = if (zero) "Z" else "X"
        return protocol.send(TremolConstants.CMD_DAILY_REPORT, payload, if (zero) "Z отчет" else "X отчет")
    }
    fun printDuplicate(): TremolResponse {
        return protocol.send(TremolConstants.CMD_DUPLICATE, hint = "Дубликат")
    }
    fun cashTransfer(amount: BigDecimal, operatorNumber: String, operatorPassword: String): TremolResponse {
        // Rounded half-up to two decimals, e.g. 12.345 becomes "12.35"; toPlainString avoids
        // exponent notation.
        val normalizedAmount = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
        // Fields are operator, six-character password, a fixed "0" and the amount; the sign passes
        // through, so -5 gives "-5.00".
        val payload = listOf(normalizeOperator(operatorNumber), padPassword(operatorPassword), "0", normalizedAmount).joinToString(";")
        return protocol.send(TremolConstants.CMD_CASH_TRANSFER, payload, "Служебен внос/износ")
    }
    fun abortReceipt(): TremolResponse = protocol.send(TremolConstants.CMD_ABORT_RECEIPT, hint = "Анулиране")
    fun openNonFiscalReceipt(operatorNumber: String, operatorPassword: String): TremolResponse {
        val payload = listOf(normalizeOperator(operatorNumber), padPassword(operatorPassword), "0", "0").joinToString(";")
        return protocol.send(TremolConstants.CMD_OPEN_NON_FISCAL, payload, "Отваряне нефискален бон")
    }

    fun closeNonFiscalReceipt(): TremolResponse {
        val response = protocol.send(TremolConstants.CMD_CLOSE_NON_FISCAL, hint = "Затваряне нефискален бон")
        // The close response is captured before waiting, so it is returned even though the wait
        // can last up to POST_RECEIPT_READY_WAIT_MS.
        waitUntilReadyAfterClose("Приключване нефискален бон")
        return response
    }

    fun openFiscalReceipt(document: FiscalSaleDocument): TremolResponse {
        // A present buyer switches to the invoice payload, whose field layout is entirely
        // different.
        if (document.invoiceBuyer != null) {
            return openInvoiceReceipt(document)
        }
        val uniqueNum = document.uniqueSaleNumber?.trim().orEmpty()
        // The unique sale number follows a literal '$', e.g. " ABC-1 " gives "2$ABC-1"; null or
        // blank leaves just "2".
        val uniques = if (uniqueNum.isEmpty()) "2" else "2\$${uniqueNum}"
        val payload = listOf(
            normalizeOperator(document.operatorNumber),
            padPassword(document.operatorPassword),
            "1",
            "1",
            uniques
        ).joinToString(";")
        return protocol.send(TremolConstants.CMD_OPEN_RECEIPT, payload, "Отваряне фискален бон")
    }

    fun openStornoReceipt(document: FiscalStornoDocument): TremolResponse {
        // Only an exact trailing " DST" or " dst" is removed; mixed case such as " Dst" stays.
        val dateTimePart = document.originalDateTime.trim()
            .removeSuffix(" DST")
            .removeSuffix(" dst")
        // Fixed "1", "1" and "D" come before the mapped reason and the trimmed original receipt
        // number, date-time, FM number and UNP.
        val stornoBase = listOf(
            normalizeOperator(document.operatorNumber),
            padPassword(document.operatorPassword),
            "1",
            "1",
            "D",
            mapStornoReason(document.stornoReason),
            document.originalReceiptNumber.trim(),
            dateTimePart,
            document.originalFmNumber.trim(),
            document.originalUnp.trim()
        )
        val payload = stornoBase.joinToString(";")
        return protocol.send(TremolConstants.CMD_OPEN_RECEIPT, payload, "Отваряне сторно")
    }

    fun addFreeText(text: String): TremolResponse {
        // Text longer than COMMENT_TEXT_MAX is cut, not wrapped, so callers wrap it beforehand.
        val payload = text.trimEnd().take(TremolConstants.COMMENT_TEXT_MAX)
        return protocol.send(TremolConstants.CMD_FREE_TEXT, payload, "Свободен текст")
    }

    fun registerGoods(line: FiscalSaleLine): TremolResponse {
        // Truncated to ITEM_TEXT_LENGTH - 4 = 32 characters and then padded to 36, so a
        // 40-character name loses its last 8 and the field is always 36 wide.
        val itemText = line.name.trim()
            .take(TremolConstants.ITEM_TEXT_LENGTH - 4)
            .padEnd(TremolConstants.ITEM_TEXT_LENGTH, ' ')
        val priceValue = line.unitPrice.setScale(2, RoundingMode.HALF_UP).toPlainString()
        val taxGroup = taxGroupLetter(line.vatGroup)
        val quantity = line.quantity.setScale(3, RoundingMode.HALF_UP)
        // compareTo ignores scale, so 1.000 counts as one and adds no suffix; 2.5 gives "*2.500".
        val qtyPart = if (quantity.compareTo(BigDecimal.ONE) != 0) {
            "*${quantity.toPlainString()}"
        } else {
            ""
        }
        // Example payload: the 36-character name, then ";Б;3.50*2.500".
        val payload = "$itemText;$taxGroup;$priceValue$qtyPart"
        return protocol.send(TremolConstants.CMD_SELL_ITEM, payload, "Регистриране стока")
    }

    fun addPayment(payment: FiscalPaymentLine): TremolResponse {
        val paymentType = FiscalPaymentKindResolver.tremolPaymentType(payment.kind)
        // A trailing '*' follows the amount, e.g. 10 becomes "10.00*"; the middle payload field is
        // fixed at 1.
        val amountValue = payment.amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + "*"
        val payload = "$paymentType;1;$amountValue"
        return protocol.send(TremolConstants.CMD_PAYMENT, payload, "Плащане")
    }

    fun closeReceipt(): TremolResponse {
        val response = protocol.send(TremolConstants.CMD_CLOSE_RECEIPT, hint = "Затваряне бон")
        waitUntilReadyAfterClose("Приключване бон")
        return response
    }

    fun waitUntilReady(hint: String = "", maxWaitMs: Long = TremolConstants.DEFAULT_BUSY_WAIT_MS) {
        protocol.waitUntilReady(hint, maxWaitMs)
    }

    private fun waitUntilReadyAfterClose(reason: String) {
        try {
            protocol.waitUntilReady(reason, TremolConstants.POST_RECEIPT_READY_WAIT_MS)
        } catch (e: TremolException) {
            val msg = e.message.orEmpty()
            // Only a ping timeout or a not-ready message, matched case-insensitively, is ignored,
            // because the close response has already arrived; any other failure propagates.
            if (msg.contains("timeout при ping", ignoreCase = true) ||
                msg.contains("ФУ не е готово", ignoreCase = true)
            ) {
                return
            }
            throw e
        }
    }

    /**
     * Чете номера на последния бон с команда 113; ако в отговора няма цифри,
     * взема втория сегмент от QR данните на последния бон.
     */
    fun readLastReceiptNumber(): String? {
        // Waits up to 5 s first, so the number is read once the device is ready.
        waitUntilReady("Номер бон", 5_000L)
        val fromSequence = lastReceiptNumber().dataText.trim()
        if (fromSequence.any { it.isDigit() }) {
            // Keeps digits only, so "No 45" gives "45" and leading zeros survive.
            return fromSequence.filter { it.isDigit() }
        }
        val fromQr = lastReceiptQrData().dataText.trim()
        // Takes the second '*'-separated QR field, trimmed; returns null when there are fewer than
        // two fields or that field is blank.
        return fromQr.split('*').getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun lastReceiptNumber(): TremolResponse {
        return protocol.send(TremolConstants.CMD_LAST_RECEIPT_NUM, hint = "Номер бон")
    }

    fun lastReceiptQrData(): TremolResponse {
        return protocol.send(TremolConstants.CMD_LAST_RECEIPT_QR, "B", "Последен бон")
    }

    fun printFiscalSale(document: FiscalSaleDocument) {
        // Cancels any receipt left open; abortReceiptQuietly swallows failures, so printing
        // continues either way.
        abortReceiptQuietly()
        openFiscalReceipt(document)
        printDetailLines(document.detailTextLines, document.printColumns)
        document.lines.forEach { registerGoods(it) }
        // Only the first payment is sent and extra ones are ignored; an empty list throws after
        // the receipt is already open and the goods are registered.
        val payment = document.payments.firstOrNull()
            ?: throw TremolException("Липсва плащане за фискален бон.")
        addPayment(payment)
        closeReceipt()
    }

    fun printStorno(document: FiscalStornoDocument) {
        abortReceiptQuietly()
        openStornoReceipt(document)
        printDetailLines(document.detailTextLines, document.printColumns)
        // Follows the same order as a sale, but the receipt was opened in storno mode.
        document.lines.forEach { registerGoods(it) }
        val payment = document.payments.firstOrNull()
            ?: throw TremolException("Липсва плащане за сторно.")
        addPayment(payment)
        closeReceipt()
    }

    fun printNonFiscal(document: FiscalNonFiscalDocument, operatorNumber: String, operatorPassword: String) {
        abortReceiptQuietly()
        openNonFiscalReceipt(operatorNumber, operatorPassword)
        val cols = document.printColumns
        // The inner width is used only for plain wrapping; fiscal wrapping takes the full print
        // columns.
        val inner = FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(cols)
        val lines = if (document.useFiscalFreeTextWrapping) {
            FiscalFreeTextFormatter.wrapAllLines(document.textLines, cols)
        } else {
            FiscalFreeTextFormatter.wrapPlainLinesToWidth(document.textLines, inner)
        }
        // Blank wrapped lines are dropped, so empty spacer lines never print.
        lines.filter { it.isNotBlank() }.forEach { addFreeText(it) }
        closeNonFiscalReceipt()
    }

    private fun openInvoiceReceipt(document: FiscalSaleDocument): TremolResponse {
        val buyer: FiscalInvoiceBuyer = document.invoiceBuyer ?: throw TremolException("Липсва купувач за фактура.")
        val uniqueNum = document.uniqueSaleNumber?.trim().orEmpty()
        val payload = buildString {
            append(normalizeOperator(document.operatorNumber))
            append(';')
            append(padPassword(document.operatorPassword))
            // Fixed fields 0;0;3 precede the buyer block.
            append(";0;0;3;")
            // Each buyer field is trimmed, cut and space-padded to a fixed width: name 26, MOL 16,
            // VAT number 13, BULSTAT 13 and address 30.
            append(buyer.buyerName.trim().take(26).padEnd(26, ' '))
            append(';')
            append(buyer.mol.trim().take(16).padEnd(16, ' '))
            append(';')
            append(buyer.vatNumber.trim().take(13).padEnd(13, ' '))
            append(';')
            append(buyer.bulstat.trim().take(13).padEnd(13, ' '))
            append(';')
            append(buyer.addressLine1.trim().take(30).padEnd(30, ' '))
            // The unique sale number, when present, joins the final "0" directly, e.g. "0$ABC".
            append(";0")
            if (uniqueNum.isNotEmpty()) {
                append('$')
                append(uniqueNum)
            }
        }
        return protocol.send(TremolConstants.CMD_OPEN_RECEIPT, payload, "Отваряне фактура")
    }

    private fun printDetailLines(lines: List<String>, printColumns: Int) {
        // Blank lines are dropped before wrapping, and each wrapped line becomes one free-text
        // command.
        FiscalFreeTextFormatter.wrapLines(
            lines.filter { it.isNotBlank() },
            printColumns
        ).forEach { addFreeText(it) }
    }

    private fun abortReceiptQuietly() {
        // runCatching discards any exception, TremolException included.
        runCatching { abortReceipt() }
    }

    private fun normalizeOperator(operatorNumber: String): String =
        operatorNumber.trim().ifBlank { "1" }

    private fun padPassword(password: String): String =
        password.take(6).padEnd(6, ' ')

    private fun taxGroupLetter(vatGroup: String): String {
        // The parser's result wins; otherwise the first character in the Cyrillic range А..З of
        // the trimmed name is used, so "В 20%" gives "В", and the default is "Б".
        FiscalVatGroupParser.fromVatGroupName(vatGroup)?.let { return it }
        return vatGroup.trim().firstOrNull { it in 'А'..'З' }?.toString() ?: "Б"
    }

    private fun mapStornoReason(reason: String): String =
        when (reason.trim()) {
            "0", "E" -> "0"
            "2", "T" -> "2"
            else -> "1"
        }
}
