package com.lanlavo.fastpos.data.model

/** Типове операции */
object OperationType {
    /**
     * Codes are sparse and come in pairs with the same meaning (SALE and SALE_ALT, PURCHASE and
     * PURCHASE_ALT), so a check for one kind of operation has to test both codes.
     */
    const val PURCHASE       = 1   // Покупки
    const val SALE           = 2   // Продажби
    const val WASTE          = 3   // Брак
    const val STOCK_TAKING   = 4   // Инвентаризация
    const val TRANSFER       = 8   // Трансфер
    const val WRITE_OFF      = 11  // Отписване
    const val PURCHASE_ORDER = 12  // Поръчка доставчик
    const val OFFER          = 13  // Оферта
    const val SALE_ALT       = 16  // Продажби (алт. код)
    const val ORDER          = 19  // Поръчки
    const val DEBIT_NOTE     = 26  // Дебитно известие
    const val CREDIT_NOTE    = 27  // Кредитно известие
    const val REFUND         = 34  // Връщане
    const val PURCHASE_ALT   = 42  // Покупки (алт. код)

    /**
     * These values sit apart from the document-type codes above, so they cannot be confused with
     * an operation.
     */
    const val FAVORITE           = 71   // Любими
    const val MANDATORY          = 72   // Задължителни
    const val INVOICE_NUMBERING  = 101  // Номериране на фактури
}
