/*
 * Invoking it passes one fixed Bulgarian failure message to onError; it carries no other data.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class StornoPickFailureReport(private val onError: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onError("Неуспешно зареждане на стоката от продажбата. Проверете каталога и опитайте отново.")
    }
}
