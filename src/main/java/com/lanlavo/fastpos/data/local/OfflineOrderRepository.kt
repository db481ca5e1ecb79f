/*
 * Keeps offline orders as a JSON list in shared preferences and publishes that list through a
 * state flow. New orders and status changes are written by the send-later queue's store, and after
 * each write the list is read back into the flow so observers see it. Enqueueing also schedules
 * the sync worker. pendingForSync reads the list fresh each time and turns the pending and retry
 * entries into parsed rows.
 */
package com.lanlavo.fastpos.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.sync.OfflineSyncWorker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class OfflineOrderRepository private constructor(
    private val context: Context
) {
    data class StoredOrder(
        val id: Long,
        val localNumber: Int,
        val payloadJson: String,
        val createdAtEpochMs: Long,
        val status: String,
        val retryCount: Int = 0,
        val lastError: String? = null,
        val serverDocumentNumber: Int? = null,
        val serverSyncedAtEpochMs: Long? = null
    )

    /**
     * The same entry as StoredOrder, but with payloadJson parsed into rows and without
     * serverSyncedAtEpochMs.
     */
    data class PendingOrder(
        val id: Long,
        val localNumber: Int,
        val rows: List<CreateOperationDTO>,
        val createdAtEpochMs: Long,
        val status: String,
        val retryCount: Int,
        val lastError: String?,
        val serverDocumentNumber: Int?
    )

    private val gson = Gson()
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }
    private val key = "offline_orders_json"
    /**
     * Read once when the object is built. After that it changes only when a method here calls
     * loadAll again, so writes to the key made elsewhere appear only after the next write through
     * this class.
     */
    private val state = MutableStateFlow(loadAll())

    fun observeAll(): Flow<List<StoredOrder>> = state

    suspend fun enqueue(rows: List<CreateOperationDTO>): Int {
        // The key is the send-later queue's (PendingOperationsStore), in its fuller form: the whole
        // list written back here in the older form would drop its entries' kinds and payloads. The
        // rows go in as its operation entry, with the header of the first row, as it migrates them.
        val first = rows.first()
        // The header fields come from the first row only. An empty list throws before anything is
        // queued, so callers must pass at least one row.
        val nextLocal = PendingOperationsStore.get(context).enqueueOperation(
            QueuedOperationPayload(
                rows = rows,
                partnerId = first.partnerId,
                objectId = first.objectId,
                note = first.note,
                orderDraftStyle = PendingOperationsStore.draftStyleForOperationType(first.operationType),
                operationType = first.operationType
            )
        )
        // Reloads from storage rather than appending locally, so the flow matches exactly what the
        // store wrote.
        state.value = loadAll()
        OfflineSyncWorker.enqueue(context)
        return nextLocal
    }

    suspend fun pendingForSync(): List<PendingOrder> {
        // Only PENDING and RETRY entries are returned, in ascending id order. Entries with any
        // other status are skipped.
        return loadAll()
            .filter { it.status == "PENDING" || it.status == "RETRY" }
            .sortedBy { it.id }
            .map {
                val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
                // A payload that is null or fails to parse gives an empty row list, so the order
                // still reaches the sync path instead of failing the whole call.
                val rows = runCatching { gson.fromJson<List<CreateOperationDTO>>(it.payloadJson, type) ?: emptyList() }
                    .getOrDefault(emptyList())
                PendingOrder(
                    id = it.id,
                    localNumber = it.localNumber,
                    rows = rows,
                    createdAtEpochMs = it.createdAtEpochMs,
                    status = it.status,
                    retryCount = it.retryCount,
                    lastError = it.lastError,
                    serverDocumentNumber = it.serverDocumentNumber
                )
            }
    }

    // Both go through the send-later queue's store, as enqueue does: under its lock, so an entry
    // queued meanwhile is not overwritten, and in its fuller form. An unknown id changes nothing.
    suspend fun markRetry(id: Long, error: String) {
        PendingOperationsStore.get(context).markRetry(id, error)
        state.value = loadAll()
    }

    suspend fun markSent(id: Long, serverDoc: Int) {
        PendingOperationsStore.get(context).markSent(id, serverDoc)
        state.value = loadAll()
    }

    private fun loadAll(): List<StoredOrder> {
        // A missing key reads as an empty JSON array.
        val raw = prefs.getString(key, "[]") ?: "[]"
        val type = object : TypeToken<List<StoredOrder>>() {}.type
        // Malformed stored JSON reads as an empty list, so corrupt storage looks like no orders
        // rather than throwing.
        return runCatching { gson.fromJson<List<StoredOrder>>(raw, type) ?: emptyList() }.getOrDefault(emptyList())
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineOrderRepository? = null

        fun get(context: Context): OfflineOrderRepository {
            return INSTANCE ?: synchronized(this) {
                // The second null check under the lock stops two threads from each creating an
                // instance. Holding the application context keeps the singleton from pinning a
                // short-lived context.
                INSTANCE ?: OfflineOrderRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
