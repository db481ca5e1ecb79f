/*
 * Enforces a cash ceiling: when a document obligation is above the limit, only bank-transfer
 * payment types are offered or accepted. paymentTypesForDocumentObligation narrows the list of
 * choices. validatePayment and validateSelectedDocuments return BANK_ONLY_MESSAGE for a disallowed
 * type, or null when the type is allowed. All three decide through exceedsDocumentCashLimit and
 * isBankTransferType.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.PaymentTypeDTO

/**
 * При задължение над 5112.91 € е разрешено само платежно средство „по сметка“ (превод).
 */
object CashPaymentLimitRules {

    /** Праг за плащане в брой. */
    const val MAX_CASH_AMOUNT_EUR: Double = 5112.91

    const val BANK_ONLY_MESSAGE: String =
        "При задължение над 5112.91 € е разрешено само плащане по сметка!"

    /** @param documentOpenAmounts открити остатъци на избраните документи */
    fun selectedDocumentsRequireBankOnly(documentOpenAmounts: Iterable<Double>): Boolean =
        documentOpenAmounts.any { exceedsDocumentCashLimit(it) }

    fun isCashPaymentType(type: PaymentTypeDTO): Boolean =
        FiscalPrintPaymentRules.isCashPayment(type.paymentMethod, type.id)

    fun isBankTransferType(type: PaymentTypeDTO): Boolean {
        // Payment method 2 counts as a transfer whatever the name. Any other type counts only if
        // its trimmed, lowercased name contains "сметка" or "превод".
        if (type.paymentMethod == 2) return true
        val name = type.name.trim().lowercase()
        return "сметка" in name || "превод" in name
    }

    /** Превод / сметка → документът остава неплатен. */
    fun requiresOnAccountUnpaidSettlement(type: PaymentTypeDTO): Boolean = isBankTransferType(type)

    /** Платено = 0.00 при сметка. */
    fun onAccountPaidPrefill(): String = "0.00"

    /** Документи над 5112.91 € — само плащане чрез сметка. */
    fun paymentTypesForDocumentObligation(
        preferred: List<PaymentTypeDTO>,
        allTypes: List<PaymentTypeDTO>,
        documentObligation: Double,
    ): List<PaymentTypeDTO> {
        if (!exceedsDocumentCashLimit(documentObligation)) return preferred
        // For example, an obligation of 6000 with preferred types [cash, transfer] gives
        // [transfer]. If no preferred type qualifies, the method falls back to all types, and that
        // result can be empty.
        val fromPreferred = preferred.filter(::isBankTransferType)
        if (fromPreferred.isNotEmpty()) return fromPreferred
        return allTypes.filter(::isBankTransferType)
    }

    /** @return null ако позволено, иначе текст за грешка */
    fun validatePayment(
        documentObligation: Double,
        type: PaymentTypeDTO,
    ): String? {
        if (!exceedsDocumentCashLimit(documentObligation)) return null
        if (isBankTransferType(type)) return null
        return BANK_ONLY_MESSAGE
    }

    fun validateSelectedDocuments(
        documentOpenAmounts: Iterable<Double>,
        type: PaymentTypeDTO,
    ): String? {
        // One document over the limit makes the whole selection bank-only. For example, open
        // amounts 100 and 5200 give the message unless the type is a transfer.
        if (!selectedDocumentsRequireBankOnly(documentOpenAmounts)) return null
        if (isBankTransferType(type)) return null
        return BANK_ONLY_MESSAGE
    }

    /**
     * The literal is slightly above MAX_CASH_AMOUNT_EUR, so an obligation of exactly 5112.91 still
     * allows cash and only larger amounts exceed the limit.
     */
    fun exceedsDocumentCashLimit(documentObligation: Double): Boolean =
        documentObligation > 5112.910000001
}
