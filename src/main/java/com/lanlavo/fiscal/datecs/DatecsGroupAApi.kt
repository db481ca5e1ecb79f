/*
 * Builds argument strings for numbered Datecs Group A commands and sends each one through
 * DatecsProtocol.customCommand, which returns the device's reply payload. A fiscal receipt runs in
 * the order open (48), register sale (49), payment (53), close (56), as printTestReceipt shows.
 * Closing a receipt and reading or setting the invoice interval parse the reply into numbers.
 * Storno is always rejected. The companion object formats date, time and amount values as text for
 * these commands.
 */
package com.lanlavo.fiscal.datecs

import com.lanlavo.fiscal.FiscalInvoiceInterval
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Datecs Group A command set.
 */
class DatecsGroupAApi(private val protocol: DatecsProtocol) : DatecsCommands {

    override fun openFiscalReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        uniqueSaleNumber: String?,
    ) {
        val args =
            buildOpenReceiptArgs(
                operatorNumber,
                operatorPassword,
                tillNumber,
                uniqueSaleNumber,
                invoiceReceipt = false,
            )
        protocol.customCommand(48, args)
    }

    override fun openFiscalInvoiceReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        uniqueSaleNumber: String?,
    ) {
        val args =
            buildOpenReceiptArgs(
                operatorNumber,
                operatorPassword,
                tillNumber,
                uniqueSaleNumber,
                invoiceReceipt = true,
            )
        protocol.customCommand(48, args)
    }

    override fun openStornoReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        stornoType: String,
        originalDocumentNumber: String,
        originalDateTime: String,
        originalFmNumber: String,
        originalUnp: String,
    ) {
        // Thrown on every call, before anything is sent to the device.
        throw DatecsFiscalException(
            "Сторно не се поддържа за Datecs Group A.",
        )
    }

    private fun buildOpenReceiptArgs(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        uniqueSaleNumber: String?,
        invoiceReceipt: Boolean,
    ): String {
        // A null or whitespace-only unique sale number becomes empty and is left out. For example,
        // operator 1, password 0000, till 1 gives "1,0000,1" for a plain receipt, or
        // "1,0000,1,I,ABC" for an invoice receipt with unique number "ABC".
        val unique = uniqueSaleNumber?.trim() ?: ""
        return when {
            unique.isNotEmpty() ->
                if (invoiceReceipt) {
                    "$operatorNumber,$operatorPassword,$tillNumber,I,$unique"
                } else {
                    "$operatorNumber,$operatorPassword,$tillNumber,$unique"
                }
            invoiceReceipt -> "$operatorNumber,$operatorPassword,$tillNumber,I"
            else -> "$operatorNumber,$operatorPassword,$tillNumber"
        }
    }

    override fun printInvoiceBuyerData(
        seller: String,
        receiver: String,
        buyer: String,
        address1: String,
        address2: String,
        taxType: Int,
        taxNo: String,
        vatNo: String,
    ) {
        val parts =
            listOf(seller, receiver, buyer, address1, address2, taxType.toString(), taxNo, vatNo)
        // Fields are tab-separated in a fixed order, so an empty string still keeps its slot and
        // the fields after it stay in place.
        protocol.customCommand(57, parts.joinToString("\t"))
    }

    // Command 66 with empty arguments reads the interval; with "start,end" it sets it.
    override fun readInvoiceInterval(): FiscalInvoiceInterval =
        parseInvoiceIntervalPayload(protocol.customCommand(66, ""))

    override fun setInvoiceInterval(start: Long, end: Long): FiscalInvoiceInterval {
        // Both bounds are checked before anything is sent. The end may equal the start, which
        // allows a one-number interval. Numbers are capped at ten digits.
        require(start in 1L..9_999_999_999L) { "Невалидно начало на интервал: $start" }
        require(end in start..9_999_999_999L) { "Невалиден край на интервал: $end" }
        return parseInvoiceIntervalPayload(
            protocol.customCommand(
                66,
                "$start,$end",
            ),
        )
    }

    private fun parseInvoiceIntervalPayload(payload: String): FiscalInvoiceInterval {
        // Blank fields are dropped, so an empty field shifts the later values one position left.
        val parts = payload.split('\t').map { it.trim() }.filter { it.isNotEmpty() }
        val values =
            when {
                // Leading "0" followed by start/end/current.
                parts.size >= 4 && parts[0].toLongOrNull() == 0L -> parts.drop(1).take(3)
                parts.size >= 3 -> parts.take(3)
                else -> throw DatecsFiscalException("Неочакван отговор при номерация на фактури: $payload")
            }
        // A value that cannot be parsed becomes 0 rather than raising an error.
        return FiscalInvoiceInterval(
            values[0].toLongOrNull() ?: 0L,
            values[1].toLongOrNull() ?: 0L,
            values[2].toLongOrNull() ?: 0L,
        )
    }

    override fun registerSale(
        textRow1: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
    ) {
        protocol.customCommand(
            49,
            textRow1 + "\t" + taxGroup + singlePrice + "*" + quantity,
        )
    }

    override fun printFreeFiscalText(text: String) {
        // The text is followed by five fields, each holding "0".
        protocol.customCommand(54, "$text\t0\t0\t0\t0\t0")
    }

    override fun openNonFiscalReceipt() {
        protocol.customCommand(38, "")
    }

    override fun closeNonFiscalReceipt() {
        protocol.customCommand(39, "")
    }

    override fun printNonFiscalText(text: String, alignment: Int) {
        val payload =
            when (alignment) {
                // The alignment value goes in the sixth field, after four empty ones. Any
                // alignment other than 1 or 2 sends the text alone.
                1 -> "$text\t\t\t\t\t1"
                2 -> "$text\t\t\t\t\t2"
                else -> text
            }
        protocol.customCommand(42, payload)
    }

    override fun paymentTotal(textRow1: String, paidMode: String, inputAmount: String) {
        // The payment mode is a prefix on the amount. For example, "P" and "0.10" give "P0.10".
        protocol.customCommand(
            53,
            textRow1 + "\t" + paidMode + inputAmount,
        )
    }

    /**
     * Returns null if the reply has no two numeric leading fields.
     */
    override fun closeFiscalReceipt(): Pair<Long, Long>? =
        parseReceiptCounters(protocol.customCommand(56, ""))

    /**
     * Takes the first comma- or tab-separated field of the reply. The result is null for an empty
     * reply or a non-numeric field.
     */
    override fun readLastIssuedDocumentNumber(): Long? =
        protocol.customCommand(113, "")
            .split(',', '\t')
            .firstOrNull()
            ?.trim()
            ?.toLongOrNull()

    /**
     * Example: "125,4567" or "125\t4567" gives (125, 4567). If either of the first two fields is
     * not a number, the result is null.
     */
    fun parseReceiptCounters(payload: String): Pair<Long, Long>? {
        val parts = payload.split(',', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        return (parts[0].toLongOrNull() ?: return null) to
            (parts[1].toLongOrNull() ?: return null)
    }

    override fun cancelFiscalReceipt() {
        protocol.customCommand(60, "")
    }

    // Command 70 handles both cash in and cash out; a negative amount means cash out.
    override fun cashIn(amount: String) {
        // The amount is sent unchanged, so a value that is already negative moves cash out.
        protocol.customCommand(70, amount)
    }

    override fun cashOut(amount: String) {
        // Adds a minus sign only when one is missing. For example, "10.00" becomes "-10.00", and
        // "-10.00" stays as it is.
        protocol.customCommand(70, if (amount.startsWith("-")) amount else "-$amount")
    }

    override fun printDuplicate() {
        protocol.customCommand(109, "1")
    }

    override fun printDiagnostic() {
        protocol.customCommand(71, "")
    }

    override fun dailyClosureX() {
        // Uses the same command 69 as dailyClosureZ. The two differ only in the argument.
        protocol.customCommand(69, "2")
    }

    override fun dailyClosureZ() {
        protocol.customCommand(69, "0")
    }

    override fun setDateTime(dateTime: String) {
        protocol.customCommand(61, dateTime)
    }

    override fun reportByDateRangeShort(fromDate: String, toDate: String) {
        protocol.customCommand(79, "$fromDate,$toDate")
    }

    override fun printTestReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        vatGroup: String,
    ) {
        openFiscalReceipt(operatorNumber, operatorPassword, tillNumber)
        registerSale("Test", vatGroup, "0.10", "1.000")
        paymentTotal("Test", "P", "0.10")
        // The counters returned by closeFiscalReceipt are discarded here.
        closeFiscalReceipt()
    }

    companion object {
        private val DATECS_DT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US)
        private val PERIOD_DATE: DateTimeFormatter =
            DateTimeFormatter.ofPattern("ddMMyy", Locale.US)

        /**
         * Takes the current time from the system clock in the default time zone.
         */
        fun nowDateTimeString(): String =
            LocalDateTime.now().format(DATECS_DT)

        fun formatPeriodDate(date: LocalDate): String =
            date.format(PERIOD_DATE)

        /**
         * Example: 10.50 gives "10.5" and 100 gives "100". toPlainString keeps the result free of
         * exponent notation such as "1E+2".
         */
        fun formatAmount(amount: BigDecimal): String =
            amount.stripTrailingZeros().toPlainString()

        fun formatCashOut(amount: BigDecimal): String {
            val formatted = formatAmount(amount)
            // Applies the same sign rule as cashOut, so a zero amount gives "-0".
            return if (formatted.startsWith("-")) formatted else "-$formatted"
        }
    }
}
