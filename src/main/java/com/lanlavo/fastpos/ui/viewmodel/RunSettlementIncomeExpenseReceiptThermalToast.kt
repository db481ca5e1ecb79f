/*
 * Shows a short "printing" toast from the given context when invoked and ignores the scope.
 * Android's Toast needs a thread with a Looper, normally the main thread.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// ── Settlement ──────────────────────────────────────────────────────────────

internal class RunSettlementIncomeExpenseReceiptThermalToast(
    private val ctx: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(ctx, "Принтиране…", Toast.LENGTH_SHORT).show()
    }
}
