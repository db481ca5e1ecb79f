package com.lanlavo.fastpos.ui.viewmodel

/**
 * The two kind flags and the hint all derive from hasInvoice and hasFiscalBon, so they stay
 * consistent without extra state.
 */
data class StornoCreditSalePickUi(
    val documentNumber: Int,
    val operationType: Int,
    val docDate: String?,
    val userRealTime: String?,
    val totalSum: Double,
    val invoiceNumber: String?,
    val hasInvoice: Boolean,
    /** Има фискален бон по продажбата. */
    val hasFiscalBon: Boolean = false,
    val paymentTypeName: String? = null,
    val itemUnitPrice: Double? = null,
    val itemSaleLots: List<SaleItemSearchLineLotUi> = emptyList(),
) {
    /** Кредитно известие: сторно при издадена фактура. */
    val isCreditNoteKind: Boolean
        get() = hasInvoice

    /** Рекламация: без издадена фактура и без фискален бон. */
    val isComplaintReclamationKind: Boolean
        get() = !hasInvoice && !hasFiscalBon

    /** Кратко описание на следващия поток след сторно. */
    val postSettlementFlowHint: String
        get() = when {
            // Order matters: the combined invoice-and-bon case must be checked before either
            // single case, or it would be reported as one of them.
            hasInvoice && hasFiscalBon -> "Сторно фискален бон + Кредитно известие"
            hasInvoice -> "Кредитно известие"
            hasFiscalBon -> "Сторно фискален бон"
            else -> "Рекламация"
        }

    companion object {
        /**
         * Strips every 1000 and then every 100 add-on recursively, for example 1116 → 116 → 16.
         * Negative values come back unchanged.
         */
        private fun baseOperationType(op: Int): Int = when {
            op >= 1000 -> baseOperationType(op - 1000)
            op >= 100 -> baseOperationType(op - 100)
            else -> op
        }

        /** Продажба: база-операция 2 или 16. */
        private fun isSaleOperationType(op: Int): Boolean {
            // Both sale variants count, so a row coded 102 matches one coded 1016.
            val base = baseOperationType(op)
            return base == 2 || base == 16
        }

        /**
         * Дали два реда могат да са в един сторно документ: и двете операции са продажба
         * (база 2 или 16, след премахване на добавките 100/1000).
         */
        fun saleOperationTypesCompatible(a: Int, b: Int): Boolean =
            isSaleOperationType(a) && isSaleOperationType(b)

        /**
         * Един документ за продажба: същ номер и база-операция **2** или **16**.
         * Различни номера — винаги отделни сторно.
         */
        fun sameSaleDocument(aOperationType: Int, aDocumentNumber: Int, bOperationType: Int, bDocumentNumber: Int): Boolean =
            aDocumentNumber == bDocumentNumber &&
                saleOperationTypesCompatible(aOperationType, bOperationType)
    }
}
