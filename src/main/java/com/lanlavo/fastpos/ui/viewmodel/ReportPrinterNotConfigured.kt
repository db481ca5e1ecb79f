/*
 * Passes the callback a fixed Bulgarian message saying no thermal printer is configured.
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reportPrinterNotConfigured(onFinished: (String) -> Unit) =
    onFinished("Няма настроен термо принтер.")
