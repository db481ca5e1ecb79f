package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.data.network.RetrofitClient
import kotlinx.coroutines.sync.Mutex

class OfflineRepository private constructor(private val context: Context) {

    private var lastDownloadUsedLegacyFallback: Boolean = false
    private val db = OfflineRoomDatabase.get(context)
    internal val dao: OfflineDao = db.offlineDao()
    private val gson = Gson()
    private val allocationMutex = Mutex()

    internal fun getApi(): MicroinvestApiService =
        RetrofitClient.getSyncApiService()

    suspend fun pendingCount(): Int = dao.pendingOutboxCount()

    suspend fun pendingCountsByKind(): OfflinePendingCounts =
        OfflinePendingCounts.fromKindMap(
            dao.pendingCountsByKindRaw().associate { it.kind to it.count }
        )

    suspend fun outboxErrorCount(): Int = dao.outboxErrorCount()

    suspend fun loadOutboxErrorItems(): List<OfflineSyncErrorItem> =
        dao.outboxErrors().map { OfflineSyncErrorMessage.toDisplayItem(it, gson) }

    suspend fun retryOutboxError(id: Long) {
        dao.retryOutboxEntry(id)
    }

    /**
     * Подтягивает счётчики с сервера, затем повторяет все записи очереди, вышедшие в ошибку.
     * @return пара (кол-во перепоставленных, синхронизация с сервером выполнена)
     */
    suspend fun repairAllNumberingErrors(userId: Int = 0): Pair<Int, Boolean> {
        val synced = syncAllCountersFromServer(userId)
        // Without fresh server counters nothing is retried, and the result is (0, false).
        if (!synced) return 0 to false
        val errors = dao.outboxErrors()
        var retried = 0
        for (row in errors) {
            // Every errored entry is retried, not only numbering errors.
            dao.retryOutboxEntry(row.id)
            retried++
        }
        return retried to true
    }

    /**
     * Разрешает синхронизацию офлайн-документов с пропусками в нумерации.
     * Повторяет записи очереди с ошибкой пропуска номера.
     * @return количество перепоставленных записей
     */
    suspend fun allowSyncWithNumberGaps(): Int {
        // The flag goes into memory before the retries, so the retried entries already see gaps
        // allowed.
        context.getSharedPreferences(PREF_OFFLINE_SYNC, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_ALLOW_NUMBER_GAPS, true)
            .apply()
        var retried = 0
        for (row in dao.outboxErrors()) {
            // An unknown or unparsable kind is checked as SALE rather than skipped.
            val kind = runCatching { OfflineOutboxKind.valueOf(row.kind) }.getOrElse { OfflineOutboxKind.SALE }
            if (OfflineSyncErrorMessage.isInvoiceGapSyncError(row.lastError, kind)) {
                dao.retryOutboxEntry(row.id)
                retried++
            }
        }
        return retried
    }

    fun isAllowOfflineNumberGapsEnabled(): Boolean =
        offlineSyncPrefs().getBoolean(PREF_ALLOW_NUMBER_GAPS, false)

    private fun offlineSyncPrefs(): SharedPreferences =
        context.getSharedPreferences(PREF_OFFLINE_SYNC, Context.MODE_PRIVATE)

    /** Загружает счётчики документов с сервера и применяет их локально. */
    suspend fun syncAllCountersFromServer(userId: Int = 0): Boolean {
        val objectId = resolveSyncObjectId(0)
        val effectiveUserId = resolveSyncUserId(userId)
        if (objectId <= 0 || effectiveUserId <= 0) return false
        val response = getApi().getOfflineAcctCounters(objectId, effectiveUserId)
        if (!response.isSuccessful) return false
        val data = response.body() ?: return false
        // An empty counter list counts as failure, so local counters are never replaced by an
        // empty set.
        if (!data.ok || data.acctCounters.isEmpty()) return false
        applyAlignedServerCounters(objectId, data.acctCounters, data.numberByObject)
        return true
    }

    suspend fun discardOutboxError(id: Long) {
        // The entry is read before deletion because its operation type and account select the
        // settlements to remove. A missing id does nothing.
        val entry = dao.getOutboxEntry(id) ?: return
        dao.deleteOutboxEntry(id)
        deletePendingSettlementsForOperation(entry.operationType, entry.clientAcct)
    }

    companion object {
        private const val OPEN_DEBT_EPSILON = 0.01
        private const val PREF_OFFLINE_SYNC = "offline_sync_prefs"
        private const val PREF_ALLOW_NUMBER_GAPS = "allow_offline_number_gaps"

        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // Keeps the application context rather than the caller's, so a single shared
                // instance does not hold an activity. The second null check inside the lock stops
                // two threads from each creating one.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }
}
