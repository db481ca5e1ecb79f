/*
 * Lists the results a license check can produce: success, a required app update with its target
 * version, a blocked license, or missing manager settings.
 */
package com.lanlavo.fastpos.update

sealed class LicenseCheckOutcome {
    data class Ok(val message: String) : LicenseCheckOutcome()
    data class AppUpdateRequired(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String,
    ) : LicenseCheckOutcome()

    data class LicenseBlocked(val message: String) : LicenseCheckOutcome()
    data object NeedsManagerSettings : LicenseCheckOutcome()
}
