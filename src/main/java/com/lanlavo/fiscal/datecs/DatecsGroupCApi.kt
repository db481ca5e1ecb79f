/*
 * Builds tab-separated payloads for the Datecs group C commands and sends each through
 * protocol.customCommand with its command byte, parsing the tab-separated reply where a result is
 * needed. Every payload comes from tabJoin, which ends each field with a tab. A sale follows the
 * order open (0x30), register sale (0x31), payment (0x35), close (0x38), as printTestReceipt
 * shows. Setup parameters are read and written through 0xFF, and duplicate printing depends on one
 * of them. The class keeps no state of its own beyond the protocol.
 */
package com.lanlavo.fiscal.datecs

import com.lanlavo.fiscal.FiscalInvoiceInterval
import com.lanlavo.fiscal.FiscalPrintColumnsPolicy
import com.lanlavo.fiscal.FiscalVatGroupParser
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Команди към фискално устройство Datecs от група C, изпращани през [DatecsProtocol].
 */
class DatecsGroupCApi(private val protocol: DatecsProtocol) : DatecsCommands {

    /**
     * Plain receipt: the same payload as the invoice variant, but with an empty suffix field.
     */
    override fun openFiscalReceipt(operatorNumber: String, operatorPassword: String, tillNumber: String, uniqueSaleNumber: String?) =
        openReceiptDocument(operatorNumber, operatorPassword, tillNumber, uniqueSaleNumber, invoice = false)

    override fun openFiscalInvoiceReceipt(operatorNumber: String, operatorPassword: String, tillNumber: String, uniqueSaleNumber: String?) =
        openReceiptDocument(operatorNumber, operatorPassword, tillNumber, uniqueSaleNumber, invoice = true)

    /** Общ път за отваряне на касов бон; уникалният номер на продажба се праща само ако е зададен. */
    private fun openReceiptDocument(
        operatorNumber: String, operatorPassword: String, tillNumber: String, uniqueSaleNumber: String?, invoice: Boolean,
    ) {
        // "I" marks an invoice receipt; for a plain receipt the empty suffix is still sent as its
        // own tab-terminated field.
        val suffix = if (invoice) "I" else ""
        // Null, empty and whitespace-only numbers all choose the short form; for example
        // ("1","0000","1") without a number gives "1\t0000\t1\t\t".
        val payload = if (!uniqueSaleNumber.isNullOrBlank()) {
            // [oper, pass, uniqueSale, till, suffix]
            tabJoin(operatorNumber, operatorPassword, uniqueSaleNumber.trim(), tillNumber, suffix)
        } else {
            // [oper, pass, till, suffix]
            tabJoin(operatorNumber, operatorPassword, tillNumber, suffix)
        }
        protocol.customCommand(0x30, payload)
    }

    override fun openStornoReceipt(operatorNumber: String, operatorPassword: String, tillNumber: String, stornoType: String, originalDocumentNumber: String, originalDateTime: String, originalFmNumber: String, originalUnp: String) {
        // The three empty strings keep their positions as blank fields between the fiscal memory
        // number and the UNP; only the original-document values are trimmed.
        val payload = tabJoin(operatorNumber, operatorPassword, tillNumber, stornoType, originalDocumentNumber.trim(), originalDateTime.trim(), originalFmNumber.trim(), "", "", "", originalUnp.trim())
        protocol.customCommand(0x2B, payload)
    }

    override fun printInvoiceBuyerData(seller: String, receiver: String, buyer: String, address1: String, address2: String, taxType: Int, taxNo: String, vatNo: String) {
        // Seller,Receiver,Buyer,Address1,Address2,TaxType,TaxNo,VATNo
        val payload = tabJoin(seller, receiver, buyer, address1, address2, taxType.toString(), taxNo, vatNo)
        // taxType is sent as its decimal text, and the other fields go as given, without trimming.
        protocol.customCommand(0x39, payload)
    }

    override fun readInvoiceInterval(): FiscalInvoiceInterval {
        // An empty payload to 0x42 reads the interval without changing it.
        return parseInvoiceIntervalPayload(protocol.customCommand(0x42, ""))
    }

    override fun setInvoiceInterval(start: Long, end: Long): FiscalInvoiceInterval {
        // Both checks run before anything is sent, so a bad range throws IllegalArgumentException
        // and the device is untouched.
        require(start in 1L..9_999_999_999L) { "Невалидно начало на интервал: $start" }
        require(end >= start && end < 10_000_000_000L) { "Невалиден край на интервал: $end" }
        return parseInvoiceIntervalPayload(protocol.customCommand(0x42, tabJoin(start.toString(), end.toString())))
    }

    /**
     * Blank fields are dropped first, so "0\t\t100\t200\t150" still yields four fields and then
     * [100,200,150].
     */
    private fun parseInvoiceIntervalPayload(payload: String): FiscalInvoiceInterval {
        val p = payload.split('\t').map { it.trim() }.filter { it.isNotEmpty() }
        // При четири и повече полета с водеща нула първото е код за грешка.
        val nums = when {
            // With exactly three fields a leading zero is kept as a value; with four or more and a
            // non-zero first field, the first three fields are taken as they stand.
            p.size >= 4 && p[0].toLongOrNull() == 0L -> p.drop(1).take(3)
            p.size >= 3 -> p.take(3)
            else -> throw DatecsFiscalException("Неочакван отговор при номерация на фактури: $payload")
        }
        // A field that is not a number becomes 0 instead of failing.
        return FiscalInvoiceInterval(nums[0].toLongOrNull() ?: 0L, nums[1].toLongOrNull() ?: 0L, nums[2].toLongOrNull() ?: 0L)
    }

    override fun registerSale(textRow1: String, taxGroup: String, singlePrice: String, quantity: String) {
        // The three trailing "0" fields are fixed and cannot be set by the caller.
        val payload = tabJoin(textRow1, taxGroup, singlePrice, quantity, "0", "0", "0")
        protocol.customCommand(0x31, payload)
    }

    override fun printFreeFiscalText(text: String) {
        val payload = tabJoin(text, "0", "0", "0", "0", "0")
        // The text is followed by five fixed "0" fields.
        protocol.customCommand(0x36, payload)
    }

    /** Width (print columns) from the setup parameter `PrintColumns` (via 0xFF); null if not a valid width. */
    fun readPrintColumns(): Int? =
        readConfigParameter("PrintColumns")?.toIntOrNull()?.takeIf { it in FiscalPrintColumnsPolicy.VALID_PRINT_COLUMNS }

    override fun openNonFiscalReceipt() {
        // Open and close of the non-fiscal receipt both send an empty payload.
        protocol.customCommand(0x26, "")
    }

    override fun closeNonFiscalReceipt() {
        protocol.customCommand(0x27, "")
    }

    override fun printNonFiscalText(text: String, alignment: Int) {
        // Подравняване, различно от 1 и 2, се праща като 0.
        val a = if (alignment == 1 || alignment == 2) alignment.toString() else "0"
        // The alignment goes in the sixth field, after four fixed zeros.
        val payload = tabJoin(text, "0", "0", "0", "0", a)
        protocol.customCommand(0x2A, payload)
    }

    override fun paymentTotal(textRow1: String, paidMode: String, inputAmount: String) {
        // Only the payment mode and amount are sent, plus one empty field.
        val payload = tabJoin(paidMode, inputAmount, "")
        protocol.customCommand(0x35, payload)
    }

    /**
     * Returns the same number twice in the pair, or null when neither the reply nor the fallback
     * reads give a positive number.
     */
    override fun closeFiscalReceipt(): Pair<Long, Long>? {
        val response = protocol.customCommand(0x38, "")
        // Номерът на бона е второто поле; ако липсва, се чете последният издаден документ.
        val parts = response.split('\t', ',').map { it.trim() }.filter { it.isNotEmpty() }
        val issued = parts.getOrNull(1)?.toLongOrNull()?.takeIf { it > 0 } ?: readLastIssuedDocumentNumber()
        return if (issued != null) issued to issued else null
    }

    override fun readLastIssuedDocumentNumber(): Long? =
        // Първо 0x4C, а при неуспех 0x4A.
        readLastReceiptNumberFromCmd76() ?: readLastReceiptNumberFromCmd74()

    private fun readLastReceiptNumberFromCmd76(): Long? {
        // Takes the third field; zero, negative or non-numeric values count as not found.
        val parts = protocol.customCommand(0x4C, "").split('\t').map { it.trim() }
        val n = parts.getOrNull(2)?.toLongOrNull()
        return if (n != null && n > 0) n else null
    }

    private fun readLastReceiptNumberFromCmd74(): Long? {
        // Sends "0" and tries the fourth field, then the sixth, each accepted only when positive.
        val parts = protocol.customCommand(0x4A, tabJoin("0")).split('\t').map { it.trim() }
        return (parts.getOrNull(3)?.toLongOrNull()?.takeIf { it > 0 })
            ?: parts.getOrNull(5)?.toLongOrNull()?.takeIf { it > 0 }
    }

    override fun cancelFiscalReceipt() {
        protocol.customCommand(0x3C, "")
    }

    override fun cashIn(amount: String) {
        // Direction "0" with the amount unchanged; unlike cashOut, no sign is removed.
        protocol.customCommand(0x46, tabJoin("0", amount))
    }

    override fun cashOut(amount: String) {
        // Сумата се праща без знак; посоката се задава с "1".
        val cleanAmount = amount.trim().removePrefix("-").removePrefix("+")
        // For example "-12.50" is sent as "1\t12.50\t".
        protocol.customCommand(0x46, tabJoin("1", cleanAmount))
    }

    override fun printDuplicate() {
        // Runs first so that an exception from the setup check stops the duplicate command from
        // being sent.
        ensureDuplicateReceiptsEnabled()
        protocol.customCommand(0x6D, "")
    }

    /** Включва параметъра `DublReceipts`, ако не е "1", и хвърля изключение, ако след записа той има друга стойност. */
    private fun ensureDuplicateReceiptsEnabled() {
        // A failed read gives null, which does not return early, so the write is still tried.
        val current = runCatching { readConfigParameter("DublReceipts") }.getOrNull()
        if (current == "1") return
        writeConfigParameter("DublReceipts", "1")
        val verified = runCatching { readConfigParameter("DublReceipts") }.getOrNull()
        // If the read-back fails, no exception is thrown; only a value other than "1" that was
        // actually read stops the print.
        if (verified != null && verified != "1") {
            throw DatecsFiscalException("Дубликатът е изключен на ФУ (DublReceipts=$verified). Включете „Дубликат на бон“ от програмиране на устройството.")
        }
    }

    private fun readConfigParameter(name: String): String? {
        // The name goes in the first field and the value position is left empty; for example the
        // reply "0\t1\t" gives "1".
        val res = protocol.customCommand(0xFF, tabJoin(name, "", ""))
        val parts = res.split('\t').map { it.trim() }
        val head = parts.firstOrNull()?.toIntOrNull()
        // A first field that is missing, not a number or non-zero means the read failed, and null
        // is returned.
        if (head != 0) return null
        return parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
    }

    private fun writeConfigParameter(name: String, value: String) {
        // The value goes in the third field; the reply is not checked.
        protocol.customCommand(0xFF, tabJoin(name, "", value))
    }

    override fun printDiagnostic() {
        // Diagnostic printout with the single field "0".
        protocol.customCommand(0x47, tabJoin("0"))
    }

    override fun dailyClosureX() {
        // X and Z reports use the same command 0x45 and differ only in the letter.
        val p2 = tabJoin("X")
        protocol.customCommand(0x45, p2)
    }

    override fun dailyClosureZ() {
        val payload = tabJoin("Z")
        protocol.customCommand(0x45, payload)
    }

    override fun setDateTime(dateTime: String) {
        // The string is sent as given; nowDateTimeString produces the expected layout.
        val payload = tabJoin(dateTime)
        protocol.customCommand(0x3D, payload)
    }

    override fun reportByDateRangeShort(fromDate: String, toDate: String) {
        // The leading "0" comes before the two dates, which formatPeriodDate can produce.
        val payload = tabJoin("0", fromDate, toDate)
        protocol.customCommand(0x5E, payload)
    }

    override fun printTestReceipt(operatorNumber: String, operatorPassword: String, tillNumber: String, vatGroup: String) {
        // The VAT group is converted before the receipt is opened, so a conversion failure leaves
        // no receipt open.
        val code = FiscalVatGroupParser.toGroupCTaxCode(vatGroup)
        openFiscalReceipt(operatorNumber, operatorPassword, tillNumber)
        registerSale("Test", code, "0.10", "1.000")
        // The payment amount matches the single sale of 0.10 × 1.000, paid with mode "0"; the
        // close result is discarded.
        paymentTotal("", "0", "0.10")
        closeFiscalReceipt()
    }

    companion object {
        /**
         * Both patterns use a two-digit year, and Locale.US fixes the locale used for formatting.
         */
        private val DATECS_DT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US)
        private val PERIOD_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy", Locale.US)

        /** Текущите дата и час, форматирани с [DATECS_DT]. */
        fun nowDateTimeString(): String = LocalDateTime.now().format(DATECS_DT)

        /** Дата, форматирана с [PERIOD_DATE]. */
        fun formatPeriodDate(date: LocalDate): String = date.format(PERIOD_DATE)

        /**
         * Every field, the last included, ends with a tab, so tabJoin("X") is "X\t".
         */
        private fun tabJoin(vararg parts: String) = parts.joinToString("\t") + "\t"
    }
}
