package com.lanlavo.fiscal

/** Сторно / возврат продажи по пробитому чеку. */
data class FiscalStornoDocument(
    val originalUnp: String = "",
    val originalReceiptNumber: String = "",
    val originalDateTime: String = "",
    val originalFmNumber: String = "",
    val stornoReason: String = "",
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPaymentLine>,
    val operatorNumber: String,
    val operatorPassword: String,
    val tillNumber: String,
    val detailTextLines: List<String> = emptyList(),
    val printColumns: Int = 42,
    /** Ширина ленты ФР, мм. */
    val paperWidthMm: Int = 56,
)
