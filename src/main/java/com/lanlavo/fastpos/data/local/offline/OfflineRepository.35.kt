package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.util.Log

class OfflineRepository private constructor(context: Context) {
    private val context: Context
    internal val dao: OfflineDao

    // Full synchronisation run: uploads pending changes, downloads the sync pack, updates the
    // sync metadata and logs the run, then refreshes the reports session once nothing is left
    // pending.
    suspend fun runFullSync(
        objectId: Int,
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit = {}
    ): SyncRunResult {
        var progress = 0
        // The step budget reserves one slot per pending outbox item (at least one) plus 14 for
        // download and finish. For example, 5 pending gives 19: upload covers 0..5, download
        // 5..18, and "Готово." is 19.
        val totalSteps = maxOf(1, dao.pendingOutboxCount()) + 14
        reportProgress(onProgress, progress, totalSteps, "Старт на синхронизация…")
        val upload = uploadPending { step ->
            progress = step.step.coerceAtMost(totalSteps - 14)
            reportProgress(onProgress, progress, totalSteps, step.message)
        }
        if (upload.uploaded > 0) reconcileAcctCountersAfterUpload(upload.sessionStats)
        // A network interruption aborts before downloading, so queued documents stay for a retry
        // and the caller gets an exception.
        if (upload.networkInterrupted) {
            val msg = upload.errors.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: "Синхронизацията е прекъсната (timeout/мрежа). Документите остават в опашката — опитайте отново."
            reportProgress(onProgress, progress, totalSteps, msg)
            throw IllegalStateException(msg)
        }
        progress = totalSteps - 14
        reportProgress(onProgress, progress, totalSteps, "Изтегляне на данни…")
        val download = downloadSyncPack(objectId, userId) { step ->
            progress = totalSteps - 14 + step.step.coerceAtMost(13)
            reportProgress(onProgress, progress, totalSteps, step.message)
        }
        reportProgress(onProgress, progress, totalSteps, "Обновяване на Любими…")
        val existingMeta = dao.getSyncMeta() ?: OfflineSyncMetaEntity()
        val now = System.currentTimeMillis()
        dao.upsertSyncMeta(
            existingMeta.copy(
                lastSyncTabletEpoch = System.currentTimeMillis(),
                lastSyncServerEpoch = now
            )
        )
        writeSyncApplicationLogMandatory(userId, objectId, OfflineSyncLogMode.FULL, upload.sessionStats)
        reportProgress(onProgress, progress, totalSteps, "Обновяване на справки…")
        // Reports are refreshed only after a fully clean upload with nothing left pending; a
        // refresh failure is logged and does not fail the sync.
        if (upload.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            runCatching {
                refreshReportsSessionAfterSync(objectId, userId)
            }.onFailure { e ->
                Log.w("OfflineSync", "refreshReportsSessionAfterSync: " + e.message)
            }
        }
        progress = totalSteps
        // Called directly rather than through reportProgress so that zero pending counts can be
        // attached.
        onProgress(OfflineSyncProgress(progress, totalSteps, "Готово.", OfflinePendingCounts.ZERO))
        return SyncRunResult(upload, download)
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton never keeps an activity
                // alive.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }

        private fun reportProgress(
            onProgress: (OfflineSyncProgress) -> Unit,
            step: Int,
            total: Int,
            message: String
        ) {
            onProgress(OfflineSyncProgress(step.coerceAtMost(total), total, message))
        }
    }
}
