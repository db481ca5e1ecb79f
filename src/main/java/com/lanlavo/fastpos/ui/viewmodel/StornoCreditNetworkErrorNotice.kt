/*
 * Sends onError a fixed Bulgarian notice that Manager is unreachable and that only locally saved
 * sales are shown.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.emitStornoCreditNetworkError(onError: (String) -> Unit) {
    onError(
        "Няма връзка с Manager — показват се само локално записани продажби. " +
            "Проверете мрежата и настройките на Manager.",
    )
}
