package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // Double-checked locking. applicationContext keeps the singleton from holding an
                // Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val db = HalatOfflineDb.get(context)
    private val dao = db.offlineDao()

    private suspend fun computeAcctCountersFallback(objectId: Int): List<OfflineAcctCounterDTO> {
        // Броячите се зареждат паралелно, резултатите се събират в реда на номерата.
        return coroutineScope {
            val nums = listOf(1, 2, 16, 27, 34, 42, 101)
            // Awaiting in list order keeps results aligned with nums. One failed load cancels the
            // rest and rethrows.
            nums.map { num ->
                async { loadAcctCounter(num, objectId) }
            }.map { it.await() }
        }
    }

    private fun <T> requireBody(resp: Response<T>): T {
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string()
            error("HTTP ${resp.code()}: ${err.orEmpty()}")
        }
        // A successful response with no body is also treated as an error.
        return resp.body() ?: error("Празен отговор от сървъра.")
    }

    /**
     * Изпращане на опашката: последователно `uploadPending`, после `reconcileAcctCountersAfterUpload`,
     * след което се опресняват кешираните данни.
     */
    suspend fun runUploadOnly(
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit = {},
    ): UploadResult {
        val counts = pendingCountsByKind()
        onProgress(OfflineSyncProgress(0, 1, "Изпращане на операции…", counts))
        val upload = uploadPending(onProgress)

        // The reports session is cleared only when nothing failed and the outbox is fully drained.
        if (upload.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            clearReportsSessionAfterUpload()
        }

        if (upload.uploaded > 0) {
            reconcileAcctCountersAfterUpload(upload.sessionStats)
        }

        val oid = resolveSyncObjectId(0)
        val uid = resolveSyncUserId(userId)
        // coroutineScope returns only after every refresh finishes. runCatching keeps one failed
        // refresh from cancelling the others or failing the upload result.
        coroutineScope {
            async { runCatching { refreshAccounts(oid, uid) } }
            async { runCatching { refreshArticles(oid) } }
            if (upload.uploaded > 0 && isOnline()) {
                async { runCatching { refreshTodayReceiptsIntoReports(rowsNeeded = 120) } }
            }
        }

        onProgress(OfflineSyncProgress(1, 1, "Готово.", OfflinePendingCounts.ZERO))
        return upload
    }
}
