/*
 * Sends a fixed Bulgarian message saying there are no lines to print to the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reprintStornoNothingToPrint(onFinished: (String) -> Unit) {
    onFinished("Няма редове за печат.")
}
