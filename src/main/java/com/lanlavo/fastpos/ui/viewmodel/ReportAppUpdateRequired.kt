/*
 * Builds an AppUpdateRequired outcome from the caller's message and the bootstrap's required
 * version code and name.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.MobileAppBootstrapDTO
import com.lanlavo.fastpos.update.LicenseCheckOutcome

/** Отчита задължителна актуализация на приложението. */
internal fun OrdersViewModel.reportAppUpdateRequired(
    onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit,
    message: String,
    mobile: MobileAppBootstrapDTO
) {
    // The callback runs once, synchronously, before this function returns.
    onLicenseCheckComplete(
        LicenseCheckOutcome.AppUpdateRequired(
            message,
        mobile.requiredVersionCode,
        mobile.requiredVersionName
    )
    )
}
