/*
 * Sends a fixed missing-application-context message to the error callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

private fun reportMissingAppContext(onError: (String) -> Unit) {
    onError("Липсва контекст на приложението.")
}
