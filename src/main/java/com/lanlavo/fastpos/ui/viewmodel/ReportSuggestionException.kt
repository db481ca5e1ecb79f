/*
 * Reports a failed run as zero counts, preferring the exception's message over a fallback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reportSuggestionException(
    onFinished: (Int, Int, String) -> Unit,
    e: Exception,
) {
    onFinished(0, 0, e.message ?: "Грешка при генериране.")
}
