/*
 * Shows a short toast with the fiscal print result's message, or a fixed success text when that
 * message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

import com.lanlavo.fiscal.FiscalPrintResult

internal fun showSettlementFiscalBonToast(ctx: Context, printResult: FiscalPrintResult) {
    val payload = printResult.message
    Toast.makeText(ctx, payload ?: "Фискален бон + фактура: OK", Toast.LENGTH_SHORT).show()
}
