/*
 * Reports a print outcome: a non-null error is logged as a warning and shown in a short toast,
 * otherwise a short success toast appears.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

internal class PrintResultToast(
    private val err: String?,
    private val ctx: Context,
) {
    fun show() {
        if (err != null) {
            Log.w("FastOrderPrint", err)
            Toast.makeText(ctx, "Грешка при печат: $err", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
        }
    }
}
