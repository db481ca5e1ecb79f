/*
 * Deferred callback: invoking it passes the stored error text to onError.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal data class StornoPickErrorReport(
    val onError: (String) -> Unit,
    val err: String
) : () -> Unit {
    override fun invoke() {
        onError(err)
    }
}
