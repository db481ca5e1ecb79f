/*
 * Forwards the given bulstatError text unchanged to onError.
 */
package com.lanlavo.fastpos.ui.viewmodel

private suspend fun issueDeferredBulstatError(
    onError: (String) -> Unit,

    bulstatError: String,
) {
    onError(bulstatError)
}
