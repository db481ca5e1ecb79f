/*
 * Calls the bootstrap endpoint with the stored manager device id and keeps AppUpdateGate's stored
 * requirement in step with the reply. Any positive required code is stored. The stored requirement
 * is cleared when the reply has no app block, a non-positive code, or a code equal to 55. An
 * UpdateRequirement is returned only when the required code exceeds 55; every other path returns
 * null.
 */
package com.lanlavo.fastpos.update

import android.content.Context
import com.lanlavo.fastpos.data.network.RetrofitClient

/**
 * Reads the manager's required app version from the bootstrap response
 * and reports whether this installation is older than required.
 */
object ManagerAppVersionProbe {

    data class UpdateRequirement(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String
    )

    suspend fun probeRequiredUpdate(context: Context): UpdateRequirement? {
        val prefs = AppUpdateGate.prefs(context)
        val managerDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        /**
         * Without a manager device id, no request is made and any stored requirement is left as it
         * is.
         */
        if (managerDeviceId.isEmpty()) return null

        return try {
            RetrofitClient.init(context)
            val res = RetrofitClient.apiService.getBootstrap(managerDeviceId)
            val body = res.body()
            // A failed, empty or invalid reply returns before any write, so an earlier stored
            // requirement stays in effect for AppUpdateGate.
            if (!res.isSuccessful || body == null || !body.valid) return null

            val app = body.mobileApp ?: run {
                AppUpdateGate.clearRequirement(prefs)
                return null
            }
            if (app.requiredVersionCode <= 0) {
                AppUpdateGate.clearRequirement(prefs)
                return null
            }

            AppUpdateGate.storeRequirement(prefs, app.requiredVersionCode, app.requiredVersionName)

            // 55 is the version code of this build
            if (55 >= app.requiredVersionCode) {
                // A code below 55 stays stored, and isUpdateRequired reports false for it. Only an
                // exact match removes it.
                if (55 == app.requiredVersionCode) {
                    AppUpdateGate.clearRequirement(prefs)
                }
                return null
            }

            // A blank name is replaced by a fixed word, so code 57 with name "" still gives a
            // label that ends "(код 57)".
            val label = app.requiredVersionName.ifBlank { "версия" } + " (код ${app.requiredVersionCode})"
            UpdateRequirement(
                message =
                    "Мениджърът изисква по-нова версия на fastpos: $label. " +
                        "Текуща инсталация: 1.30 (55).",
                requiredVersionCode = app.requiredVersionCode,
                requiredVersionName = app.requiredVersionName
            )
        } catch (_: Exception) {
            // Exceptions from init, the request or body parsing end here as null, the same as "no
            // update needed".
            null
        }
    }
}
