/*
 * Passes the exception message to onError, or a fixed fallback text when the message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.reportStornoCreditError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Грешка при подготовка на сторно/КИ.")
}
