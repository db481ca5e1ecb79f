/*
 * Shows a short toast saying printing has started, and mentions both the original and the copy
 * when the dual-copy flag is set.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal class PrintingToast(
    private val isDualCopyPrint: Boolean,
    private val ctx: Context,
) {
    fun show() {
        Toast.makeText(
            ctx,
            if (isDualCopyPrint) "Принтиране (Оригинал + Копие)…" else "Принтиране…",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
