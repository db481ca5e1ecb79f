package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/** Отчита блок на лиценз със зададеното съобщение. */
internal fun OrdersViewModel.reportLicenseBlocked(
    onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit,
    message: String
) {
    // The message is passed unchanged, so callers own its wording.
    onLicenseCheckComplete(LicenseCheckOutcome.LicenseBlocked(message))
}
