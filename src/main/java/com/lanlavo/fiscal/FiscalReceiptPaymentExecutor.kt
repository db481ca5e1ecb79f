package com.lanlavo.fiscal

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Стъпки на плащане за фискален бон: целият сбор с един начин на плащане според марката уред.
 */
object FiscalReceiptPaymentExecutor {

    data class PaymentStep(
        val label: String,
        val paidMode: String,
        val amount: BigDecimal
    )

    /**
     * Always returns exactly one step covering the whole total; the label is left empty.
     */
    fun paymentSteps(brand: FiscalBrand, fiscalTotal: BigDecimal, payment: FiscalPaymentLine): List<PaymentStep> {
        /**
         * Rounds half-up to two decimals, e.g. 12.345 becomes 12.35.
         */
        val total = fiscalTotal.setScale(2, RoundingMode.HALF_UP)
        val paid = when (brand) {
            FiscalBrand.DATECS -> FiscalPaymentKindResolver.datecsPaidMode(payment.kind)
            else -> FiscalPaymentKindResolver.daisyPaidMode(payment.kind)
        }
        return listOf(PaymentStep("", paid, total))
    }
}
