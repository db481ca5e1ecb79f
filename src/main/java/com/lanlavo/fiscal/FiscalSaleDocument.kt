package com.lanlavo.fiscal

/**
 * Данные для фискальной продажи.
 *
 * @param detailTextLines Текстовые строки с деталями позиций чека.
 * @param uniqueSaleNumber Уникальный номер продажи; null — номер не задан.
 */
data class FiscalSaleDocument(
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPaymentLine>,
    val operatorNumber: String,
    val operatorPassword: String,
    val tillNumber: String,
    val uniqueSaleNumber: String? = null,
    val detailTextLines: List<String> = emptyList(),
    /** Число колонок печати и ширина рулона в мм. */
    val printColumns: Int = 42,
    val paperWidthMm: Int = 56,
    /** Данные покупателя и номер для счёт-фактуры. */
    val invoiceBuyer: FiscalInvoiceBuyer? = null,
    val invoiceNumber: String? = null,
)
