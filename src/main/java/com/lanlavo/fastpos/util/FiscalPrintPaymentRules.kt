/*
 * Decides three things from a numeric payment method and an optional payment-type name: whether a
 * fiscal receipt may print, whether a payment counts as cash, and which fixed Bulgarian label
 * describes the payment. Numeric codes are checked first. The trimmed, lowercased name serves only
 * as a further check or as a fallback for codes with no direct mapping.
 */
package com.lanlavo.fastpos.util

object FiscalPrintPaymentRules {
    const val PAYMENT_METHOD_CASH = 1
    const val PAYMENT_METHOD_BANK = 2
    private const val PAYMENT_METHOD_POS = 6

    fun blocksFiscalBonPrint(
        paymentMethod: Int,
        paymentTypeName: String? = null,
    ): Boolean {
        // The bank method always blocks. Otherwise a name containing "сметка" also blocks, so
        // method 1 with such a name still returns true. A null name is treated as empty and never
        // blocks.
        if (paymentMethod == PAYMENT_METHOD_BANK) return true
        val name = (paymentTypeName ?: "").trim().lowercase()
        return name.contains("сметка")
    }

    fun allowsFiscalBonPrint(
        paymentMethod: Int,
        paymentTypeName: String? = null,
    ): Boolean = !blocksFiscalBonPrint(paymentMethod, paymentTypeName)

    /**
     * Method 1 is cash. A method of zero or below falls back to paymentTypeId 1: (0, 1) is true
     * but (2, 1) is false.
     */
    fun isCashPayment(paymentMethod: Int, paymentTypeId: Int = 0): Boolean =
        paymentMethod == PAYMENT_METHOD_CASH ||
            (paymentMethod <= 0 && paymentTypeId == 1)

    fun paymentTransactionNumber(
        paymentMethod: Int,
        paymentTypeName: String? = null,
    ): String = when {
        paymentMethod == PAYMENT_METHOD_CASH -> "Сума в брой"
        paymentMethod == PAYMENT_METHOD_POS || paymentMethod == 3 ->
            "POS транзакция"
        paymentMethod == 4 -> "Плащане чрез ваучер"
        paymentMethod == PAYMENT_METHOD_BANK -> "Плащене по сметка"
        else -> {
            val name = (paymentTypeName ?: "").trim().lowercase()
            // Substrings are tested in order, so a name containing both "карт" and "сметка" gets
            // the POS label. With no match, the cash label is the default.
            when {
                name.contains("карт") || name.contains("pos") -> "POS транзакция"
                name.contains("ваучер") -> "Плащане чрез ваучер"
                name.contains("сметка") -> "Плащене по сметка"
                else -> "Сума в брой"
            }
        }
    }
}
