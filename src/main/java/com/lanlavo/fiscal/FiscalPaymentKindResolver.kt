/*
 * Turns stored payment ids into a FiscalPaymentKind, then translates that kind into the code or
 * label each printer family expects. resolve is the entry point, and its result feeds the
 * per-brand functions. Those functions are exhaustive over the enum, so adding a kind forces every
 * mapping to be updated.
 */
package com.lanlavo.fiscal

object FiscalPaymentKindResolver {

    /**
     * paymentMethod is checked first, and paymentTypeId is checked only when paymentMethod matches
     * none of 1, 2, 3, 4 or 6. For example, paymentMethod 5 with paymentTypeId 2 gives BANK, and
     * unmatched values on both give CASH. CREDIT_CARD and ON_CREDIT are never returned here.
     */
    fun resolve(paymentTypeId: Int, paymentMethod: Int): FiscalPaymentKind {
        return when {
            paymentMethod == 1 -> FiscalPaymentKind.CASH
            paymentMethod == 2 -> FiscalPaymentKind.BANK
            paymentMethod == 3 -> FiscalPaymentKind.DEBIT_CARD
            paymentMethod == 4 -> FiscalPaymentKind.VOUCHER
            paymentMethod == 6 -> FiscalPaymentKind.DEBIT_CARD
            paymentTypeId == 1 -> FiscalPaymentKind.CASH
            paymentTypeId == 2 -> FiscalPaymentKind.BANK
            paymentTypeId == 3 || paymentTypeId == 6 -> FiscalPaymentKind.DEBIT_CARD
            paymentTypeId == 4 -> FiscalPaymentKind.VOUCHER
            else -> FiscalPaymentKind.CASH
        }
    }

    /**
     * Both card kinds share one code, as do BANK and ON_CREDIT, so a Daisy code cannot be mapped
     * back to a single kind.
     */
    fun daisyPaidMode(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "P"
        FiscalPaymentKind.DEBIT_CARD, FiscalPaymentKind.CREDIT_CARD -> "D"
        FiscalPaymentKind.BANK, FiscalPaymentKind.ON_CREDIT -> "N"
        FiscalPaymentKind.VOUCHER -> "C"
    }

    /** PaidAmountMode за Datecs. */
    fun datecsPaidMode(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "0"
        FiscalPaymentKind.DEBIT_CARD -> "2"
        FiscalPaymentKind.CREDIT_CARD -> "1"
        FiscalPaymentKind.BANK -> "3"
        FiscalPaymentKind.ON_CREDIT -> "5"
        FiscalPaymentKind.VOUCHER -> "4"
    }

    /** PType за Eltrade. */
    fun eltradePaymentType(kind: FiscalPaymentKind): Int = when (kind) {
        FiscalPaymentKind.CASH -> 1
        FiscalPaymentKind.DEBIT_CARD, FiscalPaymentKind.CREDIT_CARD -> 2
        FiscalPaymentKind.BANK -> 3
        FiscalPaymentKind.ON_CREDIT -> 5
        FiscalPaymentKind.VOUCHER -> 8
    }

    /** Представление в тексте команд Tremol (цифровое). */
    fun tremolPaymentType(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "0"
        FiscalPaymentKind.DEBIT_CARD, FiscalPaymentKind.CREDIT_CARD -> "7"
        FiscalPaymentKind.BANK -> "8"
        FiscalPaymentKind.ON_CREDIT -> "5"
        FiscalPaymentKind.VOUCHER -> "4"
    }

    fun eltradePaymentLabel(kind: FiscalPaymentKind): String = when (kind) {
        FiscalPaymentKind.CASH -> "В БРОЙ"
        FiscalPaymentKind.DEBIT_CARD, FiscalPaymentKind.CREDIT_CARD -> "ПЛАЩАНЕ КАРТА"
        FiscalPaymentKind.BANK -> "ПО БАНКА"
        FiscalPaymentKind.ON_CREDIT -> "НА КРЕДИТ"
        FiscalPaymentKind.VOUCHER -> "ВАУЧЕР"
    }
}
