/*
 * Free text lines for a non-fiscal receipt, with print layout options.
 */
package com.lanlavo.fiscal

data class FiscalNonFiscalDocument(
    val textLines: List<String>,
    val printColumns: Int = 42,
    val paperWidthMm: Int = 56,
    val useFiscalFreeTextWrapping: Boolean = false
)
