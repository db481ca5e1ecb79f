/*
 * Reports a failed sale load to onError as text.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.emitStornoCreditLoadError(
    e: Exception,
    onError: (String) -> Unit,
) {
    // Uses a fixed Bulgarian message when the exception has none.
    onError(e.message ?: "Грешка при зареждане на продажби.")
}
