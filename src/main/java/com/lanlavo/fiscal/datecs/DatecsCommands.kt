/*
 * Declares the Datecs fiscal protocol operations as one interface. These cover opening fiscal,
 * invoice, storno and non-fiscal receipts, registering sales and payments, closing or cancelling,
 * cash in and out, reports, date setting and the invoice interval. Amounts, prices and quantities
 * are passed as strings, and the companion helpers turn BigDecimal values into plain decimal
 * strings with no exponent notation.
 */
package com.lanlavo.fiscal.datecs

import com.lanlavo.fiscal.FiscalInvoiceInterval
import java.math.BigDecimal
import java.math.RoundingMode

/** Команди на фискалния протокол на Datecs. */
interface DatecsCommands {

    fun openFiscalReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        uniqueSaleNumber: String? = null,
    )

    fun openFiscalInvoiceReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        uniqueSaleNumber: String? = null,
    )

    fun printInvoiceBuyerData(
        seller: String,
        receiver: String,
        buyer: String,
        address1: String,
        address2: String,
        taxType: Int,
        taxNo: String,
        vatNo: String,
    )

    fun registerSale(
        textRow1: String,
        taxGroup: String,
        singlePrice: String,
        quantity: String,
    )

    fun paymentTotal(
        textRow1: String,
        paidMode: String,
        inputAmount: String,
    )

    fun closeFiscalReceipt(): Pair<Long, Long?>?

    fun cancelFiscalReceipt()

    fun openNonFiscalReceipt()

    fun closeNonFiscalReceipt()

    fun openStornoReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        stornoType: String,
        originalDocumentNumber: String,
        originalDateTime: String,
        originalFmNumber: String,
        originalUnp: String,
    )

    fun printNonFiscalText(
        text: String,
        alignment: Int = 0,
    )

    fun printDuplicate()

    fun readLastIssuedDocumentNumber(): Long?

    fun printDiagnostic()

    fun printFreeFiscalText(text: String)

    fun readInvoiceInterval(): FiscalInvoiceInterval

    fun setInvoiceInterval(start: Long, end: Long): FiscalInvoiceInterval?

    fun cashIn(amount: String)

    fun cashOut(amount: String)

    fun setDateTime(dateTime: String)

    /** Кратък отчет по период от `fromDate` до `toDate`. */
    fun reportByDateRangeShort(fromDate: String, toDate: String)

    fun dailyClosureX()

    fun dailyClosureZ()

    fun printTestReceipt(
        operatorNumber: String,
        operatorPassword: String,
        tillNumber: String,
        vatGroup: String,
    )

    companion object {
        // stripTrailingZeros can leave a negative scale (100.00 becomes 1E+2), so toPlainString is
        // what yields "100"; 12.500 gives "12.5".
        fun formatAmount(amount: BigDecimal): String = amount.stripTrailingZeros().toPlainString()

        // Rounds half-up to two decimals before stripping zeros: 3.456 gives "3.46" and 5.10 gives
        // "5.1".
        fun formatPrice(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        // Rounds half-up to three decimals before stripping zeros: 1.23456 gives "1.235" and 2.000
        // gives "2".
        fun formatQuantity(quantity: BigDecimal): String = quantity.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        fun formatCashOut(amount: BigDecimal): String {
            val plain = formatAmount(amount)
            // Forces a leading minus whatever the input sign: 25.50 gives "-25.5", -10 stays
            // "-10", and zero becomes "-0".
            return if (plain.startsWith("-")) plain else "-$plain"
        }
    }
}
