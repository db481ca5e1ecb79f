/*
 * Always reports NeedsManagerSettings to the callback at once, without checking anything.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.update.LicenseCheckOutcome

internal fun OrdersViewModel.checkLicenseNeedsSettings(onResult: (LicenseCheckOutcome) -> Unit) {
    onResult(LicenseCheckOutcome.NeedsManagerSettings)
}
