/*
 * Passes the error's message to onError, or a fixed message when it is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun reportCreditNoteException(onError: (String) -> Unit, err: Throwable) {
    onError(err.message ?: "Грешка при сторно фискален бон.")
}
