/*
 * Shows a fixed long toast saying the receipt was printed but has no number for its ECR record.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.FiscalReceiptNoEcrToast() {
    Toast.makeText(
        this,
        "Бонът е отпечатан, но липсва номер за ECR запис.",
        Toast.LENGTH_LONG,
    ).show()
}
