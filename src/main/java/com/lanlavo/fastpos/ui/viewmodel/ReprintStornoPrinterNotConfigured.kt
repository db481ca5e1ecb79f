/*
 * Sends a fixed Bulgarian message saying no thermal printer is configured to the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reprintStornoPrinterNotConfigured(onFinished: (String) -> Unit) {
    onFinished("Няма конфигуриран термопринтер.")
}
