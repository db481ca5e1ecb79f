package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.update.LicenseCheckOutcome

/**
 * Подава блокиране с текста на възникналата грешка.
 */
internal fun OrdersViewModel.reportLicenseCheckError(onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit, e: Exception) {
    // A null exception message still yields the text "Грешка: null" rather than failing.
    onLicenseCheckComplete(LicenseCheckOutcome.LicenseBlocked("Грешка: ${e.message}"))
}
