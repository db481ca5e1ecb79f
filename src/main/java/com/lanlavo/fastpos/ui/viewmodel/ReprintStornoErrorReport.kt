/*
 * Passes the caller's reprint error text unchanged to the completion callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reprintStornoErrorReport(onFinished: (String) -> Unit, err: String) {
    onFinished(err)
}
