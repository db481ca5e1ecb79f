/*
 * Passes the throwable's message, or fixed fallback text if null, to onError.
 */
package com.lanlavo.fastpos.ui.viewmodel

private suspend fun issueDeferredFiscalError(
    onError: (String) -> Unit,

    err: Throwable,
) {
    onError(
        err.message ?: "Грешка при фискален бон + фактура.",
    )
}
