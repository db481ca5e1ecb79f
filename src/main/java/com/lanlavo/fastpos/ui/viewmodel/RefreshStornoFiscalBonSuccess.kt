/*
 * Runnable that hands the refreshed storno fiscal bon form data to the onLoaded callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.util.StornoFiscalBonFormData

internal class RefreshStornoFiscalBonSuccess(
    private val onLoaded: (StornoFiscalBonFormData) -> Unit,
    private val updated: StornoFiscalBonFormData,
) : Runnable {
    override fun run() {
        onLoaded(updated)
    }
}
