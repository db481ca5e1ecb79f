/*
 * Reports a LicenseBlocked outcome when the device has no ANDROID_ID.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/** Блокира при липсващ ANDROID_ID на устройството. */
internal fun OrdersViewModel.reportMissingAndroidId(onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit) {
    // The message is fixed, user-facing Bulgarian text.
    onLicenseCheckComplete(LicenseCheckOutcome.LicenseBlocked("Липсва ANDROID_ID на устройството."))
}
