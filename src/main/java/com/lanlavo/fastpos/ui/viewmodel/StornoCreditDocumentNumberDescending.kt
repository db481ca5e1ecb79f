/*
 * Adds a descending document-number tie-breaker to a pick comparator.
 */
package com.lanlavo.fastpos.ui.viewmodel

/**
 * Picks that tie on the earlier keys list the highest document number first.
 */
internal fun Comparator<StornoCreditSalePickUi>.stornoCreditThenDocumentNumberDesc(): Comparator<StornoCreditSalePickUi> =
    thenByDescending { it.documentNumber }
