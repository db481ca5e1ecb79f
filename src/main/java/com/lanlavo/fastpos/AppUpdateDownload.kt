/*
 * Downloads the update APK into the cache and starts its install, reporting through the caller's
 * two states: busy is set before the download and cleared on either result, and the error is
 * cleared first, then set on failure.
 */
package com.lanlavo.fastpos

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.update.MobileAppUpdateInstaller

internal suspend fun downloadAndInstallUpdate(
    activity: MainActivity,
    downloadBusy: MutableState<Boolean>,
    downloadErr: MutableState<String?>,
) {
    downloadBusy.value = true
    downloadErr.value = null
    MobileAppUpdateInstaller.downloadApkToCache(activity).fold(
        onSuccess = { file ->
            downloadBusy.value = false
            if (!MobileAppUpdateInstaller.startInstall(activity, file)) {
                downloadErr.value = "Разрешете инсталиране от неизвестни източници за FastPOS."
            }
        },
        onFailure = {
            downloadBusy.value = false
            downloadErr.value = it.message ?: "Грешка при теглене"
        },
    )
}
