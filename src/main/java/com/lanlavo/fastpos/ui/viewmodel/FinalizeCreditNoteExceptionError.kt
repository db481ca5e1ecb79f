/*
 * Passes the exception's message, or fixed fallback text if null, to onError.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun finalizeCreditNoteExceptionError(
    onError: (String) -> Unit,

    e: Exception,
) {
    onError(e.message ?: "Грешка при кредитно известие.")
}
