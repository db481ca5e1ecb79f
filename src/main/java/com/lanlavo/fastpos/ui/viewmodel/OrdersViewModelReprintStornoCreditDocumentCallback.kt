/*
 * Reports completion by calling onFinished with an empty string on the main thread.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrdersViewModel.reprintStornoCreditDocumentCallback(onFinished: (String) -> Unit) {
    withContext(Dispatchers.Main) { onFinished("") }
}
