/*
 * Shows a fixed short toast saying the fiscal receipt was printed and its ECR record is queued for
 * sync.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.FiscalReceiptPrintedToast() {
    Toast.makeText(
        this,
        "Фискален бон отпечатан. ECR запис в опашката за sync.",
        Toast.LENGTH_SHORT,
    ).show()
}
