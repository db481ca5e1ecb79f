/*
 * Shows a fixed short toast announcing a storno fiscal receipt.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.StornoPrintedToast() {
    Toast.makeText(
        this,
        "Сторно фискален бон…",
        Toast.LENGTH_SHORT,
    ).show()
}
