/*
 * Shows a long Android toast whose text comes from FiscalErrorMessages.userMessage for the given
 * error.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.FiscalReceiptErrorToast(err: Throwable) {
    Toast.makeText(
        this,
        com.lanlavo.fiscal.FiscalErrorMessages.userMessage(err),
        Toast.LENGTH_LONG,
    ).show()
}
