/*
 * Drives a Daisy fiscal printer over a FiscalTransport by framing numbered commands with text
 * payloads, sending them and returning each reply's data as text. Every public operation goes
 * through sendCommand, which builds one frame with buildRequest (stamping the shared transSeq
 * counter), writes it, reads a reply with readResponseBytes and decodes it with parseResponse,
 * retrying up to three times on NAK or silence. parseResponse checks the checksum and stores the
 * status bytes in lastStatusBytes, which isFiscalized and isFiscalReceiptOpenNow read later, and
 * it turns device status errors into DaisyFiscalException. openSession connects before any command
 * is sent; the receipt methods build payloads for several sale and storno formats, and
 * closeSession closes the transport.
 */
package com.lanlavo.fiscal.daisy

import com.lanlavo.fiscal.FiscalInvoiceInterval
import com.lanlavo.fiscal.datecs.Cp1251Encoding
import com.lanlavo.fiscal.transport.FiscalTransport
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeoutException

/**
 * Holds the sequence counter and last status across calls; sendCommand has no locking, so each
 * request-reply exchange assumes no other command is in flight on the transport.
 */
class DaisyClient(private val transport: FiscalTransport) {

    /**
     * Sequence byte for the next frame; makeTransStart advances it before each request.
     */
    private var transSeq: Int

    init {
        val calendar = Calendar.getInstance()
        // Seeds from the clock: HOUR is 0..11 and SECOND is 0..59, so the start lies in
        // 0x20..0x66, e.g. 3 h and 15 s give 0x32.
        transSeq = calendar.get(Calendar.HOUR) + calendar.get(Calendar.SECOND) + 0x20
    }

    /** Последен статус от ПУ. */
    var lastStatusBytes: ByteArray? = null
        private set

    fun isFiscalized(): Boolean {
        // Before any reply has been parsed there is no status, so this reports false without
        // asking the device; the answer reflects the latest reply, not a fresh query.
        val st = lastStatusBytes ?: return false
        return DaisyStatusErrors.isFiscalized(st)
    }

    /**
     * Connect errors are wrapped with their hint text; the status command must succeed, while
     * command 90 may fail without failing the session.
     */
    fun openSession(): DaisyDeviceInfo {
        try {
            transport.connect()
        } catch (e: Exception) {
            throw transportException("Неуспешна връзка с Daisy устройството.", e)
        }
        // Drops bytes already in the receive buffer, so the first reply read belongs to the first
        // command.
        transport.clearReceive()
        sendCommand(74, "")
        // runCatching turns any failure of this command into null, which leaves all three info
        // fields and rawDiagnostic null.
        val dt = runCatching { sendCommand(90, "") }.getOrNull()
        // The reply is comma-separated and field positions are fixed: for "A,B,C,D,E,F" the serial
        // is A, the fiscal memory number E and the model F; in shorter replies the missing
        // positions stay null.
        val parts = dt?.split(',')
        return DaisyDeviceInfo(
            serialNumber = parts?.firstOrNull()?.trim(),
            fiscalMemoryNumber = parts?.getOrNull(4)?.trim(),
            deviceModel = parts?.getOrNull(5)?.trim(),
            rawDiagnostic = dt,
        )
    }

    fun closeSession() {
        transport.close()
    }

    /**
     * Returns the reply data of command 74; parseResponse also refreshes lastStatusBytes and
     * throws if the status reports an error.
     */
    fun getStatus(): String = sendCommand(74, "")
    /**
     * Sends the same command as getStatus but allows 120 s, so it returns only once the device
     * answers; printDiagnostic and printTestReceipt call it after printing.
     */
    fun waitReady() {
        sendCommand(74, "", responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS)
    }

    /**
     * Date and time are joined with one space and passed as given, without format checks.
     */
    fun setDateTime(date: String, time: String) {
        sendCommand(61, "$date $time")
    }
    /**
     * Both daily reports use command 69; only the flag differs, 1 here and 0 in dailyReportZ.
     */
    fun dailyReportX() {
        sendCommand(69, "1")
    }
    fun dailyReportZ() {
        sendCommand(69, "0")
    }
    /**
     * Both dates are sent as one comma-separated pair, in the given order and unchecked.
     */
    fun reportByDates(fromDdMmYy: String, toDdMmYy: String) {
        sendCommand(94, "$fromDdMmYy,$toDdMmYy")
    }
    fun printDuplicate() {
        sendCommand(109, "1")
    }
    fun printDiagnostic() {
        // Waits with the print timeout, then polls status through waitReady, so the method returns
        // only after the device answers again.
        sendCommand(71, "", responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS)
        waitReady()
    }
    fun cancelReceipt() {
        sendCommand(130, "")
    }
    /**
     * The amount is the whole payload, passed verbatim; its sign and format are left to the
     * caller.
     */
    fun cashInOut(amount: String) {
        sendCommand(70, amount)
    }

    /**
     * The payload is "operator,password,till" with the operator number normalized, e.g. " 07 "
     * becomes "7".
     */
    fun startReceipt(operatorId: String, operatorPass: String, tillNumber: String) {
        sendCommand(48, "${normalizeOperatorId(operatorId)},$operatorPass,$tillNumber")
    }

    fun startFiscalReceipt(
        operatorId: String,
        operatorPass: String,
        tillNumber: String,
        uniqueSaleNumber: String? = null,
    ) {
        val opId = normalizeOperatorId(operatorId)
        // A blank or null unique sale number counts as absent; when present it takes the third
        // field instead of the till number, e.g. "3,pass,SALE1" rather than "3,pass,1".
        val uniqSale = uniqueSaleNumber?.trim().orEmpty()
        val payload = if (uniqSale.isNotEmpty()) {
            "$opId,$operatorPass,$uniqSale"
        } else {
            "$opId,$operatorPass,$tillNumber"
        }
        sendCommand(48, payload)
    }

    /**
     * cmd 48 — отваряне на сторно бон в компактен формат.
     */
    fun startStornoReceiptCompactS(
        operatorId: String,
        originalUnp: String,
        stornoTypeCode: String,
        originalReceiptNumberPadded: String,
        originalDateTime: String,
        originalFmNumber: String,
    ) {
        // The second field is the literal 1 in place of a password, and tabs split the sale
        // number, the storno details and the fiscal memory number into groups; all caller values
        // are trimmed.
        sendCommand(
            48,
            "${normalizeOperatorId(operatorId)},1,${originalUnp.trim()}\t" +
                "${stornoTypeCode.trim()}," +
                "${originalReceiptNumberPadded.trim()}," +
                "${originalDateTime.trim()}\t" +
                originalFmNumber.trim(),
            responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS,
        )
    }

    /**
     * cmd 49 — сторно артикул: text\tTypeAmount.
     */
    fun saleItemStornoCompactS(
        text: String,
        taxGroupLetter: String,
        amount: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // No sign goes between the tax letter and the amount, so "B" and "1.20" give
        // "text\tB1.20".
        sendCommand(
            49,
            "$text\t${taxGroupLetter.trim()}${amount.trim()}",
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    fun startFiscalInvoiceReceipt(
        operatorId: String,
        operatorPass: String,
        tillNumber: String,
        uniqueSaleNumber: String? = null,
    ) {
        val opId = normalizeOperatorId(operatorId)
        val uniqSale = uniqueSaleNumber?.trim().orEmpty()
        // Same payload rule as startFiscalReceipt: a non-blank unique sale number replaces the
        // till number.
        val payload = if (uniqSale.isNotEmpty()) {
            "$opId,$operatorPass,$uniqSale"
        } else {
            "$opId,$operatorPass,$tillNumber"
        }
        // The trailing "I" opens it as an invoice receipt.
        sendCommand(48, "$payload,I", responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS)
    }

    /**
     * Група B сторно: cmd 46 — 8 полета.
     */
    fun startStornoReceiptGroupB(
        operatorId: String,
        operatorPass: String,
        originalUnp: String,
        tillNumber: String,
        stornoType: String,
        originalDocumentNumber: String,
        originalDateTime: String,
        originalFmNumber: String,
    ) {
        // All eight fields are comma-separated in this order; password, till and storno type are
        // sent untrimmed and the rest trimmed.
        sendCommand(
            46,
            "${normalizeOperatorId(operatorId)},$operatorPass," +
                "${originalUnp.trim()},$tillNumber,$stornoType," +
                "${originalDocumentNumber.trim()}," +
                "${originalDateTime.trim()}," +
                originalFmNumber.trim(),
            responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS,
        )
    }

    /**
     * Група C (cmd 43): отваряне на сторно бон с полета, разделени с табулация; връща отговора на ФУ.
     */
    fun startStornoReceiptGroupC(
        operatorId: String,
        operatorPass: String,
        tillNumber: String,
        stornoType: String,
        originalDocumentNumber: String,
        originalDateTime: String,
        originalFmNumber: String,
        originalUnp: String,
    ): String {
        // Seven leading tab fields, three empty ones after the fiscal memory number, then the sale
        // number and a trailing tab.
        val response = sendCommand(
            43,
            "${normalizeOperatorId(operatorId)}\t$operatorPass\t$tillNumber\t$stornoType\t" +
                "${originalDocumentNumber.trim()}\t" +
                "${originalDateTime.trim()}\t" +
                "${originalFmNumber.trim()}\t\t\t\t" +
                "${originalUnp.trim()}\t",
            responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS,
        )
        // This check runs before assertGroupCTabErrorCode because that parser reads an empty reply
        // as code 0, which would pass as success.
        if (response.trim().isEmpty()) {
            throw DaisyFiscalException("Празен отговор от ФУ при отваряне на сторно бон.")
        }
        assertGroupCTabErrorCode(response, "Отваряне на сторно бон")
        return response
    }

    fun isFiscalReceiptOpenNow(): Boolean {
        // Like isFiscalized, this reads the cached status from the last reply and is false before
        // any reply.
        val st = lastStatusBytes ?: return false
        return DaisyStatusErrors.isFiscalReceiptOpen(st)
    }

    fun saleItemCorrection(
        text1: String,
        taxGroup: String,
        price: String,
        quantity: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // Same payload as saleItem with '-' in place of '+', e.g. "Item\tB-1.50*2,0$0"; an empty
        // quantity drops the "*quantity" part.
        sendCommand(
            52,
            buildString {
                append(text1)
                append('\t')
                append(taxGroup)
                append('-')
                append(price)
                if (quantity.isNotEmpty()) {
                    append('*')
                    append(quantity)
                }
                append(",0\$0")
            },
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    private fun normalizeOperatorId(operatorId: String): String {
        // Leading zeros and spaces are dropped, so " 03 " gives "3"; anything non-numeric or
        // outside 1..16 throws before a frame is built.
        val n = operatorId.trim().toIntOrNull()
            ?: throw DaisyFiscalException("Невалиден номер на оператор: $operatorId")
        if (n !in 1..16) {
            throw DaisyFiscalException("Номерът на оператор трябва да е между 1 и 16 (получено: $n).")
        }
        return n.toString()
    }
    fun openNonFiscalReceipt() {
        sendCommand(38, "")
    }
    fun closeNonFiscalReceipt() {
        sendCommand(39, "")
    }
    fun printNonFiscalText(text: String, alignment: Int = 0, responseTimeoutMs: Int = 30000) {
        // Any alignment other than 1 or 2 sends the text unchanged.
        val line = when (alignment) {
            // The same leading markers FiscalAlignedText puts on centred and right-aligned lines.
            1 -> "\u0001$text"
            2 -> "\u0002$text"
            else -> text
        }
        sendCommand(42, line, responseTimeoutMs = responseTimeoutMs)
    }
    /**
     * The text goes out verbatim as command 54's payload.
     */
    fun printFreeText(text: String, responseTimeoutMs: Int = 30000) {
        sendCommand(54, text, responseTimeoutMs = responseTimeoutMs)
    }
    /**
     * The data is sent verbatim; the caller formats the buyer fields.
     */
    fun printInvoiceBuyerData(data: String) {
        sendCommand(
            57,
            data,
            responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS,
        )
    }

    /** cmd 66 без параметри — чете текущия интервал на фактурите. */
    fun readInvoiceInterval(): FiscalInvoiceInterval =
        parseInvoiceIntervalPayload(sendCommand(66, "", responseTimeoutMs = CONFIG_COMMAND_TIMEOUT_MILLIS))

    /**
     * cmd 66 с параметри — задаване на фактурен обхват (начало,край).
     */
    fun setInvoiceInterval(start: Long, end: Long): FiscalInvoiceInterval {
        // Both bounds are limited to ten digits: start in 1..9999999999 and end from start through
        // 9999999999, so start 5 with end 5 passes and end 4 throws before anything is sent.
        if (start !in 1..9999999999L) {
            throw IllegalArgumentException("Невалидно начало на интервал: $start")
        }
        if (end !in start until 10_000_000_000L) {
            throw IllegalArgumentException("Невалиден край на интервал: $end")
        }
        // The returned interval is parsed from the device's reply, the same way
        // readInvoiceInterval does it.
        return parseInvoiceIntervalPayload(
            sendCommand(
                66,
                "$start,$end",
                responseTimeoutMs = CONFIG_COMMAND_TIMEOUT_MILLIS,
            ),
        )
    }

    private fun parseInvoiceIntervalPayload(payload: String): FiscalInvoiceInterval {
        // Tabs split the fields and empty fields are dropped, so doubled tabs do not shift
        // positions.
        val parts = payload.split('\t').map { it.trim() }.filter { it.isNotEmpty() }
        // Отговор с водещ код на грешка 0 има 4 полета; иначе — 3 полета.
        val fields = when {
            // For "0\t1\t100\t5" the leading 0 is dropped, giving start 1, end 100 and current 5;
            // the reply "1\t100\t5" is read from its first three fields directly.
            parts.size >= 4 && parts[0].toLongOrNull() == 0L -> parts.drop(1).take(3)
            parts.size >= 3 -> parts.take(3)
            else -> throw DaisyFiscalException("Неочакван отговор при номерация на фактури: $payload")
        }
        // A field that is not a number becomes 0 instead of failing.
        return FiscalInvoiceInterval(
            start = fields[0].toLongOrNull() ?: 0L,
            end = fields[1].toLongOrNull() ?: 0L,
            current = fields[2].toLongOrNull() ?: 0L,
        )
    }

    /**
     * Returns the two leading counters of command 56's reply, or null when they cannot be read.
     */
    fun endFiscalReceipt(): Pair<Long, Long>? =
        parseReceiptCounters(
            sendCommand(
                56,
                "",
                responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS,
            ),
        )

    /** cmd 113 — последен издаден номер на документ. */
    fun readLastIssuedDocumentNumber(): Long? =
        sendCommand(113, "").split(',', '\t').firstOrNull()?.trim()?.toLongOrNull()

    fun parseReceiptCounters(payload: String): Pair<Long, Long>? {
        // Commas and tabs both split and blanks are dropped, so "123,45" and "123\t45" both give
        // 123 to 45.
        val parts = payload.split(',', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        // Fewer than two fields, or a first or second field that is not a whole number, yields
        // null rather than an exception.
        if (parts.size < 2) return null
        val fiscal = parts[0].toLongOrNull() ?: return null
        val nonFiscal = parts[1].toLongOrNull() ?: return null
        return fiscal to nonFiscal
    }

    fun saleItem(text1: String, taxGroup: String, price: String, quantity: String, responseTimeoutMs: Int = 30000) {
        // The payload is the text, a tab, the tax group, '+', the price, an optional "*quantity"
        // and then ",0$0", e.g. "Test\tB+0.10*1,0$0".
        sendCommand(
            52,
            buildString {
                append(text1)
                append('\t')
                append(taxGroup)
                append('+')
                append(price)
                if (quantity.isNotEmpty()) {
                    append('*')
                    append(quantity)
                }
                append(",0\$0")
            },
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    /**
     * cmd 49 — сторно артикул: PLUName\tTypePrice*Quantity.
     */
    fun saleItemStornoGroupB(
        text: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // The quantity is always appended after '*', even when empty, and no sign precedes the
        // price: "x\tB1.00*2".
        sendCommand(
            49,
            "${text}\t${taxGroup}${singlePrice}*${quantity}",
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    /**
     * cmd 52 — сторно артикул: PLUName\tTypePrice*Quantity.
     */
    fun saleItemStornoGroupB52(
        text: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // Same payload as saleItemStornoGroupB but sent as command 52.
        sendCommand(
            52,
            "${text}\t${taxGroup}${singlePrice}*${quantity}",
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    /**
     * cmd 53 — плащане при сторно (група B): \tPaidModeAmount.
     */
    fun totalPaymentStornoGroupB(
        paidMode: String,
        inputAmount: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // The leading tab leaves the text field empty, and mode and amount are joined with no
        // separator, e.g. "\tP10.00".
        sendCommand(53, "\t$paidMode$inputAmount", responseTimeoutMs = responseTimeoutMs)
    }

    /**
     * Група C: cmd 49 с полета, разделени с табулация; проверява кода на грешка в отговора.
     */
    fun saleItemStornoGroupC(
        text: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // Four tabbed item fields, then three 0 fields and a trailing tab; the reply must carry
        // code 0 or this throws.
        val raw = sendCommand(
            49,
            "${text}\t${taxGroup}\t${singlePrice}\t${quantity}\t0\t0\t0\t",
            responseTimeoutMs = responseTimeoutMs,
        )
        assertGroupCTabErrorCode(raw, "артикул cmd 49 Group C")
    }

    /**
     * cmd 49 в компактен формат: PLUName\tType±Price*Quantity,0$0.
     */
    fun saleItemStornoGroupC49DaisyBody(
        text: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
        correction: Boolean = false,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        sendCommand(
            49,
            buildString {
                append(text)
                append('\t')
                append(taxGroup)
                // The correction flag only switches the sign between tax group and price;
                // otherwise the payload matches saleItem's, sent as command 49.
                append(if (correction) '-' else '+')
                append(singlePrice)
                if (quantity.isNotEmpty()) {
                    append('*')
                    append(quantity)
                }
                append(",0\$0")
            },
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    /**
     * Група C: cmd 49 в компактен формат без табулирани полета.
     */
    fun saleItemStornoGroupCCompact(
        text: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // Unlike the tabbed Group C form, the reply here is not checked for an error code.
        sendCommand(
            49,
            "$text\t$taxGroup$singlePrice*$quantity",
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    fun totalPaymentGroupC(
        paidMode: String,
        inputAmount: String,
        responseTimeoutMs: Int = PRINT_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // Mode and amount are separate tab fields, followed by two empty ones.
        sendCommand(
            53,
            "$paidMode\t$inputAmount\t\t",
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    fun totalCash(text1: String, text2: String, amount: String, responseTimeoutMs: Int = 30000) {
        // An empty paidMode yields the payload "text1\ntext2\tamount", e.g. "Test\n\t0.10".
        totalPayment(
            text1 = text1,
            text2 = text2,
            paidMode = "",
            amount = amount,
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    fun totalPayment(
        text1: String,
        text2: String,
        paidMode: String,
        amount: String,
        responseTimeoutMs: Int = 30000,
    ) {
        // A newline splits the two text lines, and the payment mode is joined to the amount after
        // the tab.
        sendCommand(
            53,
            "$text1\n$text2\t$paidMode$amount",
            responseTimeoutMs = responseTimeoutMs,
        )
    }

    /**
     * Тестов бон: един артикул за 0.10 и плащане в брой, после затваряне.
     * При грешка след отварянето бонът се анулира (cmd 130).
     */
    fun printTestReceipt(operatorId: String, operatorPass: String, tillNumber: String, vatGroup: String) {
        // Becomes true only once the receipt is open, so a failure while opening is not followed
        // by a cancel.
        var shouldCancelOnError = false
        try {
            openSaleReceipt(operatorId, operatorPass, tillNumber)
            shouldCancelOnError = true
            saleItem(
                text1 = "Test",
                taxGroup = vatGroup,
                price = "0.10",
                quantity = "1",
                responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS,
            )
            totalCash(text1 = "Test", text2 = "", amount = "0.10", responseTimeoutMs = PRINT_RESPONSE_TIMEOUT_MILLIS)
            endFiscalReceipt()
            waitReady()
        } catch (e: Exception) {
            if (shouldCancelOnError) {
                // Cancel and status polling run inside runCatching, so their own failures do not
                // replace the original exception.
                runCatching { cancelReceipt() }
                runCatching { waitReady() }
            }
            // If the receipt was open, device errors get the emergency-close hint; device errors
            // before opening pass through unchanged. Other exceptions are rewrapped with a
            // transport hint, plus the same advice when the receipt was open.
            throw if (e is DaisyFiscalException && shouldCancelOnError) {
                DaisyFiscalException(e.message + " Ако устройството е блокирано, натиснете „Аварийно затваряне на бон“.", e)
            } else if (e is DaisyFiscalException) {
                e
            } else {
                DaisyFiscalException(buildInterruptedReceiptMessage(shouldCancelOnError, e), e)
            }
        }
    }

    private fun openSaleReceipt(operatorId: String, operatorPass: String, tillNumber: String) {
        // Opens without a unique sale number, so the till number is the third field.
        startFiscalReceipt(operatorId, operatorPass, tillNumber)
    }

    /**
     * Изпраща команда и връща данните от отговора; до 3 опита при NAK или липса на отговор.
     * A repeat keeps the request's sequence number, so a device that ran the command and lost its
     * reply answers it again instead of running it twice.
     */
    private fun sendCommand(cmd: Int, data: String, responseTimeoutMs: Int = DEFAULT_RESPONSE_TIMEOUT_MILLIS): String {
        // The frame, with its sequence number, is built once and reused by every attempt.
        val request = buildRequest(cmd, data)
        repeat(MAX_REPEATS) {
            // Discards bytes left in the receive buffer from earlier exchanges before each write.
            transport.clearReceive()
            try {
                transport.write(request, request.size)
            } catch (e: IOException) {
                throw transportException("Връзката с Daisy прекъсна при изпращане на команда.", e)
            }
            val received = readResponseBytes(responseTimeoutMs)
            if (received == null) {
                // Silence on the last of the three attempts throws; the message gives the timeout
                // in whole seconds, e.g. 120000 ms as 120 s.
                if (it == MAX_REPEATS - 1) {
                    throw DaisyFiscalException(
                        "Няма отговор от Daisy устройството (timeout ${responseTimeoutMs / 1000} s).",
                    )
                }
            } else if (!received.contentEquals(RESPONSE_NAK_BYTES)) {
                // Any reply other than a lone NAK is parsed at once; a malformed or error reply
                // throws from parseResponse and is not retried.
                return parseResponse(received)
            } else {
                if (it == MAX_REPEATS - 1) {
                    throw DaisyFiscalException("NAK от Daisy устройството.")
                }
            }
        }
        throw DaisyFiscalException("Неуспешна команда към Daisy устройството.")
    }

    /**
     * STX(1) + LEN(1) + SEQ(1) + CMD(1) + DATA(*) + 0x05 + BCC(4) + ETX
     * LEN = 4 + |DATA| + 0x20.
     */
    private fun buildRequest(cmd: Int, data: String): ByteArray {
        // Only the data is encoded in CP1251; header and trailer values are stored as chars and
        // cut to bytes below.
        val dataBytes = Cp1251Encoding.encode(data)
        val buff = CharArray(1024)
        // Data starts at offset 4, after STX, LEN, SEQ and CMD; nLen ends as 4 plus the data
        // length.
        var nLen = BLOCK_DATA_NUM
        for (b in dataBytes) {
            buff[nLen++] = b.toInt().and(0xFF).toChar()
        }

        makeTransStart(buff, cmd, nLen)
        // For empty data nLen is 4: the 0x05 lands at 4, the BCC at 5..8 and ETX at 9, and
        // makeTransEnd returns 9, giving a 10-byte frame.
        nLen = makeTransEnd(buff, nLen)

        // The size is the returned ETX index plus one.
        val out = ByteArray(nLen + 1)
        for (i in out.indices) {
            out[i] = buff[i].code.toByte()
        }
        return out
    }

    private fun makeTransStart(buf: CharArray, cmdId: Int, nLen: Int) {
        buf[BLOCK_STX_NUM] = TRANS_START.toChar()
        // LEN counts the header and data bytes and adds 0x20, so empty data gives 0x24.
        buf[BLOCK_LEN_NUM] = (nLen + 0x20).toChar()
        // Wraps from 255 back to 0x20, so the sequence byte stays within 0x20..0xFF.
        if (transSeq >= 255) {
            transSeq = 0x20
        } else {
            transSeq++
        }
        buf[BLOCK_SEQ_NUM] = transSeq.toChar()
        buf[BLOCK_CMD_ID_NUM] = cmdId.toChar()
    }

    private fun makeTransEnd(buf: CharArray, nLen: Int): Int {
        var l = nLen + 1
        // The 0x05 terminator is included in the checksum, since makeBcc runs up to l.
        buf[nLen] = HOST_DATA_END.toChar()
        val bcc = makeBcc(buf, l)
        putBcc(bcc, buf, l)
        l += BLOCK_BCC_SIZE
        buf[l] = TRANS_END.toChar()
        return l
    }

    private fun makeBcc(buf: CharArray, len: Int): Int {
        var bcc = 0
        // Sums every byte after STX (LEN, SEQ, CMD, the data and the 0x05) into a plain int.
        for (i in 1 until len) {
            bcc += buf[i].code and 0xFF
        }
        return bcc
    }

    private fun putBcc(bcc: Int, buff: CharArray, len: Int) {
        var data = bcc
        // Writes the low 16 bits as four nibbles, most significant first, each as 0x30 plus its
        // value, so 0x01AF becomes '0','1',':','?'.
        for (i in BLOCK_BCC_SIZE - 1 downTo 0) {
            val nibbleCode = (data and 0x0F) + 0x30
            val x = nibbleCode.toChar()
            buff[i + len] = x
            data = data shr 4
        }
    }

    private fun readResponseBytes(timeoutMs: Int = DEFAULT_RESPONSE_TIMEOUT_MILLIS): ByteArray? {
        // Accept data, waiting, or NAK bytes and collect until ETX.
        val started = mutableListOf<Byte>()
        // The deadline restarts on every byte received, so timeoutMs limits the silence between
        // bytes, not the whole reply.
        var deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val value = try {
                // Each read waits at most 500 ms; a timeout just loops back to recheck the
                // deadline.
                transport.readByte(500)
            } catch (_: TimeoutException) {
                continue
            } catch (e: Exception) {
                throw transportException("Връзката с Daisy прекъсна при четене на отговор.", e)
            }
            deadline = System.currentTimeMillis() + timeoutMs
            // Wait markers before the frame starts are skipped after they have reset the deadline,
            // so a device that keeps sending them holds the call open past timeoutMs.
            if (started.isEmpty() && value == RESPONSE_WAIT) {
                // ignore waiting marker
                continue
            }
            // A NAK is recognized only as the first byte; inside a frame 0x15 is kept as data.
            if (started.isEmpty() && value == RESPONSE_NAK) {
                return RESPONSE_NAK_BYTES
            }

            started.add(value.toByte())
            val array = started.toByteArray()
            // Once an ETX follows an STX, returns the span from the first STX to the last ETX;
            // bytes before STX are discarded.
            if (contains(array, TRANS_START.toByte()) && contains(array, TRANS_END.toByte())) {
                val stx = array.indexOf(TRANS_START.toByte())
                val etx = array.lastIndexOf(TRANS_END.toByte())
                if (etx > stx) {
                    return array.copyOfRange(stx, etx + 1)
                }
            }
        }
        // On timeout any partial bytes are returned and then rejected by parseResponse's format
        // check; no bytes at all gives null, which sendCommand treats as silence.
        return started.takeIf { it.isNotEmpty() }?.toByteArray()
    }

    private fun transportException(message: String, cause: Exception): DaisyFiscalException {
        val raw = cause.message?.takeIf { it.isNotBlank() }
        // Known read-failure texts are replaced by the friendlier hint; otherwise the raw text is
        // appended in parentheses unless the message already contains it, e.g. message plus "
        // (Broken pipe)".
        val enriched = when {
            raw != null && (
                raw.contains("read failed", ignoreCase = true) ||
                    raw.contains("read ret: -1", ignoreCase = true) ||
                    raw.contains("socket might closed", ignoreCase = true)
                ) -> transportErrorHint(cause)
            raw != null && !message.contains(raw, ignoreCase = true) ->
                "$message ($raw)"
            else -> message.ifBlank { transportErrorHint(cause) }
        }
        return DaisyFiscalException(enriched, cause)
    }

    private fun buildInterruptedReceiptMessage(receiptOpened: Boolean, cause: Exception): String {
        // transportErrorHint is used even when the cause has no message, which gives the generic
        // text with an empty tail.
        val base = transportErrorHint(cause)
        return if (receiptOpened) {
            "$base Ако устройството е блокирано, натиснете „Аварийно затваряне на бон“."
        } else {
            base
        }
    }

    private fun transportErrorHint(cause: Exception): String {
        val raw = cause.message.orEmpty()
        // Order matters: the read-failure texts are matched before "timeout", so a message holding
        // both gets the Bluetooth hint.
        return when {
            raw.contains("read failed", ignoreCase = true) ||
                raw.contains("read ret: -1", ignoreCase = true) ->
                "Bluetooth връзката с ФУ прекъсна по време на печат. " +
                    "Проверете дали устройството е включено и близо до таблета."
            raw.contains("Broken pipe", ignoreCase = true) ->
                "Bluetooth/LAN връзката прекъсна по време на печат."
            raw.contains("Connection reset", ignoreCase = true) ->
                "Връзката с Daisy беше прекъсната от устройството."
            raw.contains("timeout", ignoreCase = true) ->
                "Daisy не отговори навреме (вероятно все още печата)."
            else -> "Грешка при комуникация с Daisy: $raw"
        }
    }

    private fun parseResponse(received: ByteArray): String {
        // Stops a single NAK byte from being parsed as a frame.
        if (received.size == 1 && received[0].toInt() == RESPONSE_NAK) {
            throw DaisyFiscalException("NAK от Daisy устройството.")
        }
        val stx = received.indexOf(TRANS_START.toByte())
        val etx = received.indexOf(TRANS_END.toByte())
        // The reply layout is STX, LEN, SEQ, CMD, data, 0x04, status bytes, 0x05, four BCC bytes,
        // ETX; the first occurrence of each marker is used.
        val dataEnd = indexOf(received, PRN_DATA_END.toByte())
        val statusEnd = indexOf(received, HOST_DATA_END.toByte())
        if (stx < 0 || etx < 0 || dataEnd < 0 || statusEnd < 0 || dataEnd < stx || statusEnd < dataEnd || etx < statusEnd) {
            throw DaisyFiscalException("Невалиден формат на отговора от Daisy.")
        }
        val statusBytes = received.copyOfRange(dataEnd + 1, statusEnd)
        // The checksum covers LEN through the 0x05 inclusive, the same span makeBcc sums for
        // requests.
        val bcc = received.copyOfRange(stx + 1, statusEnd + 1).sumOf { it.toInt().and(0xFF) }
        val bccArray = received.copyOfRange(statusEnd + 1, etx)
        val expectedBcc = String.format(Locale.US, "%04X", bcc).toCharArray()
        for (i in 0 until BLOCK_BCC_SIZE) {
            // Hex digits A..F map to 0x3A..0x3F, the 0x30-plus-nibble form used by putBcc: a sum
            // of 0x01AF expects the bytes '0','1',':','?'.
            val expected = expectedBcc[i].code.let { if (it > 57) it - 'A'.code + 10 + '0'.code else it }
            if (bccArray[i].toInt().and(0xFF) != expected) {
                throw DaisyFiscalException("Невалиден checksum в отговора от Daisy.")
            }
        }
        // The status is stored after the checksum passes but before the error check, so a reply
        // that then throws still updates isFiscalized and isFiscalReceiptOpenNow.
        lastStatusBytes = statusBytes
        checkStatusErrors(statusBytes)
        // Data begins four bytes after STX, past LEN, SEQ and CMD, and ends before the 0x04.
        val data = received.copyOfRange(stx + BLOCK_DATA_NUM, dataEnd)
        return Cp1251Encoding.decode(data)
    }

    private fun checkStatusErrors(status: ByteArray) {
        // Any non-null description from DaisyStatusErrors counts as an error and is thrown as is.
        val msg = DaisyStatusErrors.describe(status)
        if (msg != null) {
            throw DaisyFiscalException(msg)
        }
    }

    private fun contains(array: ByteArray, target: Byte): Boolean {
        for (b in array) if (b == target) return true
        return false
    }

    private fun indexOf(array: ByteArray, target: Byte): Int {
        for (i in array.indices) if (array[i] == target) return i
        return -1
    }

    private fun assertGroupCTabErrorCode(payload: String, step: String) {
        // Code 0 passes; -1 means no leading number was found and throws with the raw reply; any
        // other code throws with a hint about the storno fields.
        val code = parseGroupCResponseCode(payload)
        if (code == -1 && payload.trim().isNotEmpty()) {
            throw DaisyFiscalException("$step: неочакван отговор от ФУ: $payload")
        }
        if (code == 0) return
        throw DaisyFiscalException(
            "$step: грешка от ФУ (код $code). Проверете УНП, глобален № на бележка, FM (8 знака) и дата dd-MM-yy HH:mm:ss [DST].",
        )
    }

    private fun parseGroupCResponseCode(payload: String): Int {
        val p = payload.trim()
        // An empty reply counts as 0, meaning success; callers that need a reply must check for
        // emptiness first, as startStornoReceiptGroupC does.
        if (p.isEmpty()) return 0
        // The first tab field is tried, then the first comma- or space-separated one, so "0\tX"
        // and "0,X" both give 0 while "OK" gives -1.
        p.split('\t').firstOrNull()?.trim()?.toIntOrNull()?.let { return it }
        p.split(',', ' ').firstOrNull()?.trim()?.toIntOrNull()?.let { return it }
        return -1
    }

    companion object {
        /**
         * Timeouts in milliseconds: 30 s by default, 45 s for invoice-interval commands and 120 s
         * for printing steps.
         */
        private const val DEFAULT_RESPONSE_TIMEOUT_MILLIS = 30_000
        private const val CONFIG_COMMAND_TIMEOUT_MILLIS = 45_000
        private const val PRINT_RESPONSE_TIMEOUT_MILLIS = 120_000
        private const val RESPONSE_NAK = 0x15
        /**
         * Waiting marker that readResponseBytes skips before a frame starts.
         */
        private const val RESPONSE_WAIT = 0x16
        private val RESPONSE_NAK_BYTES = byteArrayOf(RESPONSE_NAK.toByte())
        private const val MIN_TRANS_SEQ = 0x20
        /**
         * Attempts per command in sendCommand, counting the first.
         */
        private const val MAX_REPEATS = 3

        private const val BLOCK_SIZE = 1
        /**
         * Frame offsets: STX at 0, LEN at 1, SEQ at 2, CMD at 3 and data from 4.
         */
        private const val BLOCK_STX_NUM = 0
        private const val BLOCK_LEN_NUM = BLOCK_STX_NUM + BLOCK_SIZE
        private const val BLOCK_SEQ_NUM = BLOCK_LEN_NUM + BLOCK_SIZE
        private const val BLOCK_CMD_ID_NUM = BLOCK_SEQ_NUM + BLOCK_SIZE
        private const val BLOCK_DATA_NUM = BLOCK_CMD_ID_NUM + BLOCK_SIZE
        private const val BLOCK_BCC_SIZE = 4

        /**
         * Frame markers: 0x01 starts a frame and 0x03 ends it; in replies 0x04 ends the data and
         * 0x05 ends the status, and in requests 0x05 ends the data.
         */
        private const val TRANS_START = 0x01
        private const val TRANS_END = 0x03
        private const val PRN_DATA_END = 0x04
        private const val HOST_DATA_END = 0x05
    }
}
