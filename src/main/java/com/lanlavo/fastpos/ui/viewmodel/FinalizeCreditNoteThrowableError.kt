/*
 * Passes the throwable's message to onError, falling back to fixed text when message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun finalizeCreditNoteThrowableError(
    onError: (String) -> Unit,

    err: Throwable,
) {
    onError(
        err.message ?: "Грешка при печат на кредитно известие от ФУ.",
    )
}
