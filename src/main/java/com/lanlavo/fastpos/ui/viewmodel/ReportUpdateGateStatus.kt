/*
 * Turns the local AppUpdateGate state into a license outcome: AppUpdateRequired with the stored
 * required version, or Ok otherwise.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.lanlavo.fastpos.update.AppUpdateGate
import com.lanlavo.fastpos.update.LicenseCheckOutcome

/**
 * Отчитаме локалния [AppUpdateGate]: изисква ли се актуализация или всичко е OK.
 */
internal fun OrdersViewModel.reportUpdateGateStatus(
    context: Context,
    onLicenseCheckComplete: (LicenseCheckOutcome) -> Unit
) {
    if (com.lanlavo.fastpos.update.AppUpdateGate.isUpdateRequired(context)) {
        // Version code and name come from the gate's preferences; a missing code becomes 0 and a
        // missing or null name becomes empty.
        val prefs = com.lanlavo.fastpos.update.AppUpdateGate.prefs(context)
        onLicenseCheckComplete(
            LicenseCheckOutcome.AppUpdateRequired(
                "Необходима е актуализация до ${com.lanlavo.fastpos.update.AppUpdateGate.requiredVersionLabel(context)}.",
                prefs.getInt("manager_required_app_version_code", 0),
                prefs.getString("manager_required_app_version_name", "") ?: ""
            )
        )
    } else {
        // Ok carries the literal message "OK".
        onLicenseCheckComplete(LicenseCheckOutcome.Ok("OK"))
    }
}
