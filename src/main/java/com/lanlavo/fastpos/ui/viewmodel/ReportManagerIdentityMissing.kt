/*
 * Reports a LicenseBlocked outcome when no manager-issued device identity is available.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/** При липсващ manager identity изпращаме блокиращ отчет. */
internal fun OrdersViewModel.reportManagerIdentityMissing(onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit) {
    // The fixed Bulgarian message says the manager-issued device_id/token is missing and asks the
    // user to update the Manager app.
    onLicenseCheckComplete(
        LicenseCheckOutcome.LicenseBlocked(
            "Липсва manager-issued device_id/token от Manager. Обнови Manager приложението."
        )
    )
}
