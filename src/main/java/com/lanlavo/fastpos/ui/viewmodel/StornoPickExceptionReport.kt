/*
 * Invoking it reports the exception's message to onError, or a fixed Bulgarian fallback when the
 * message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal data class StornoPickExceptionReport(
    val onError: (String) -> Unit,
    val e: Exception
) : () -> Unit {
    override fun invoke() {
        onError(e.message ?: "Грешка при избор на продажба.")
    }
}
