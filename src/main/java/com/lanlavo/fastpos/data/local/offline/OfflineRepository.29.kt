package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO

class OfflineRepository {
    private var lastDownloadUsedLegacyFallback: Boolean = false

    suspend fun downloadSyncPack(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): OfflineSyncPackDTO {
        // Reset on every call so the flag reflects only this download, not an earlier fallback.
        lastDownloadUsedLegacyFallback = false
        onProgress?.invoke(
            OfflineSyncProgress(0, 1, "Изтегляне на данни от Мениджъра…")
        )
        val api = getApi()
        val resp = api.getOfflineSyncPack(objectId, userId, 1)
        val pack = when {
            // Server without the sync-pack endpoint: use the legacy download instead.
            resp.code() == 404 -> {
                lastDownloadUsedLegacyFallback = true
                downloadSyncPackLegacyFallback(objectId, userId, onProgress)
            }
            // Only 404 falls back; other errors throw.
            !resp.isSuccessful ->
                throw IllegalStateException("HTTP ${resp.code()}: ${resp.errorBody()?.string().orEmpty()}")
            else -> resp.body() ?: throw IllegalStateException("Празен sync-pack от сървъра.")
        }
        // This check covers legacy fallback packs too, and it runs before anything is applied, so
        // a failed pack is never written locally.
        if (!pack.ok) {
            throw IllegalStateException(pack.error ?: "Sync-pack неуспешен.")
        }
        onProgress?.invoke(OfflineSyncProgress(1, 1, "Запис локално…"))
        applyDownloadedPack(objectId, pack)
        return pack
    }

}
