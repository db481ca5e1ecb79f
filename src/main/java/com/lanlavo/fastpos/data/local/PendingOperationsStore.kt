/*
 * Keeps a local queue of unsent operations, transfers and Mi draft requests as one JSON array in
 * shared preferences, alongside a separate pending revision string. Writes go through
 * enqueueInternal, markSent or markRetry under a mutex. Each one reloads the whole array, changes
 * one row, saves it back, and publishes the new list to a state flow that observeQueue turns into
 * change ticks. Readers decode rows into PendingQueueEntry by kind and skip rows whose payload
 * fails to parse. Old operation rows stored as a bare array of CreateOperationDTO are converted on
 * each load.
 */
package com.lanlavo.fastpos.data.local

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.MicroinvestDraftRequestDTO

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is private, so instances come only from get, which passes the application
 * context rather than the caller's.
 */
class PendingOperationsStore private constructor(
    private val context: Context
) {
    private val gson = Gson()
    /**
     * Although this is lazy, the state initializer below calls loadAll during construction, so the
     * preferences are read as soon as the instance is created.
     */
    private val prefs by lazy { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    private val queueKey = "offline_orders_json"
    private val revisionKey = "pending_revision_send_json"
    /**
     * Seeded from storage and replaced by saveAll, so collectors see each write made through this
     * store.
     */
    private val state = MutableStateFlow(loadAll())
    /**
     * Serialises the read-modify-write cycles so two concurrent enqueues cannot compute the same
     * next id or drop each other's rows. The read methods do not take it.
     */
    private val writeLock = Mutex()

    /**
     * Emits Unit when the stored list changes. Subscribers must call pendingEntries again, because
     * the list itself is not exposed.
     */
    fun observeQueue(): Flow<Unit> = state.map { }

    /**
     * Reads storage afresh rather than the state flow. It keeps PENDING and RETRY rows, sorts them
     * by id (creation order, since ids grow by one), then drops rows that fail to decode.
     */
    fun pendingEntries(): List<PendingQueueEntry> =
        loadAll()
            .filter { it.status == "PENDING" || it.status == "RETRY" }
            .sortedBy { it.id }
            .mapNotNull { decodeEntry(it) }

    /**
     * A null kind matches any kind, so asking for type 8 without a kind can return a TRANSFER
     * entry, because transfers are stored with type 8.
     */
    fun firstPendingForOperationType(operationType: Int, kind: QueueEntryKind? = null): PendingQueueEntry? =
        pendingEntries().firstOrNull { it.operationType == operationType && (kind == null || it.kind == kind) }

    /**
     * Първият чакащ запис, съответстващ на стила на черновата (или на Mi чернова в [miDraftMode]),
     * освен записа [excludeId].
     */
    fun firstPendingForDraftStyle(orderDraftStyle: String, miDraftMode: Boolean, excludeId: Long? = null): PendingQueueEntry? {
        // For example, "delivery" gives 1, and an unknown style gives 2.
        val operationType = operationTypeForDraftStyle(orderDraftStyle)
        return pendingEntries().firstOrNull { entry ->
            entry.id != excludeId && when {
                // Mi mode is checked before the transfer style, so a transfer style in Mi mode
                // still needs an MI_DRAFT entry with type 8.
                miDraftMode -> entry.kind == QueueEntryKind.MI_DRAFT && entry.operationType == operationType
                // Transfers match by kind alone; the operation type is not compared.
                orderDraftStyle == ORDER_DRAFT_STYLE_TRANSFER -> entry.kind == QueueEntryKind.TRANSFER
                else -> entry.kind == QueueEntryKind.OPERATION && entry.operationType == operationType
            }
        }
    }

    /**
     * Unlike pendingEntries, this returns rows of any status, including SENT. It gives null for an
     * unknown id or an undecodable payload.
     */
    fun entryById(id: Long): PendingQueueEntry? =
        loadAll().firstOrNull { it.id == id }?.let { decodeEntry(it) }

    /**
     * Returns the new row's local number, not its id.
     */
    suspend fun enqueueOperation(payload: QueuedOperationPayload): Int =
        enqueueInternal(QueueEntryKind.OPERATION, payload.operationType, gson.toJson(payload))

    suspend fun enqueueTransfer(payload: QueuedTransferPayload): Int =
        enqueueInternal(QueueEntryKind.TRANSFER, 8, gson.toJson(payload))

    suspend fun enqueueMiDraft(request: MicroinvestDraftRequestDTO, operationType: Int): Int =
        enqueueInternal(QueueEntryKind.MI_DRAFT, operationType, gson.toJson(request))

    /**
     * An unknown id is ignored. A sent row stays in storage with its server number and sync time
     * and is only hidden from pendingEntries.
     */
    suspend fun markSent(id: Long, serverDoc: Int) {
        writeLock.withLock {
            val all = loadAll().toMutableList()
            val idx = all.indexOfFirst { it.id == id }
            if (idx >= 0) {
                val cur = all[idx]
                all[idx] = cur.copy(
                    status = "SENT",
                    lastError = null,
                    serverDocumentNumber = serverDoc,
                    serverSyncedAtEpochMs = System.currentTimeMillis()
                )
                saveAll(all)
            }
        }
    }

    suspend fun markRetry(id: Long, error: String) {
        writeLock.withLock {
            val all = loadAll().toMutableList()
            val idx = all.indexOfFirst { it.id == id }
            if (idx >= 0) {
                val cur = all[idx]
                // Each failure adds one to retryCount, and the error text is capped at 350
                // characters before it is stored.
                all[idx] = cur.copy(status = "RETRY", retryCount = cur.retryCount + 1, lastError = error.take(350))
                saveAll(all)
            }
        }
    }

    /**
     * A blank string counts as no revision, matching loadPendingRevisionJson, which returns null
     * for it.
     */
    fun hasPendingRevision(): Boolean = !prefs.getString(revisionKey, null).isNullOrBlank()

    fun loadPendingRevisionJson(): String? = prefs.getString(revisionKey, null)?.takeIf { it.isNotBlank() }

    fun savePendingRevision(json: String) {
        // The revision is kept apart from the queue, so saving it does not update the state flow.
        prefs.edit().putString(revisionKey, json).apply()
    }

    fun clearPendingRevision() {
        prefs.edit().remove(revisionKey).apply()
    }

    private suspend fun enqueueInternal(kind: QueueEntryKind, operationType: Int, payloadJson: String): Int {
        return writeLock.withLock {
            val all = loadAll().toMutableList()
            // Local number and id are each derived from the stored maximum. Rows with local
            // numbers 3 and 5 give 6, and an empty queue gives local number 1 and id 1.
            val nextLocalNumber = (all.maxOfOrNull { it.localNumber } ?: 0) + 1
            val nextId = (all.maxOfOrNull { it.id } ?: 0L) + 1L
            all += StoredRow(
                id = nextId,
                localNumber = nextLocalNumber,
                kind = kind.wire,
                operationType = operationType,
                payloadJson = payloadJson,
                createdAtEpochMs = System.currentTimeMillis(),
                status = "PENDING"
            )
            // Saving inside the lock ensures the next enqueue loads this row before computing its
            // numbers.
            saveAll(all)
            nextLocalNumber
        }
    }

    private fun decodeEntry(row: StoredRow): PendingQueueEntry? {
        // A row whose kind is null is treated as an operation.
        val kind = QueueEntryKind.fromWire(row.kind ?: QueueEntryKind.OPERATION.wire)
        return when (kind) {
            QueueEntryKind.OPERATION -> {
                val payload = runCatching {
                    gson.fromJson(row.payloadJson, QueuedOperationPayload::class.java)
                }.getOrNull() ?: return null
                PendingQueueEntry(
                    id = row.id,
                    localNumber = row.localNumber,
                    kind = kind,
                    operationType = row.operationType,
                    createdAtEpochMs = row.createdAtEpochMs,
                    status = row.status,
                    retryCount = row.retryCount,
                    lastError = row.lastError,
                    serverDocumentNumber = row.serverDocumentNumber,
                    operationPayload = payload,
                    transferPayload = null,
                    miDraft = null
                )
            }
            QueueEntryKind.TRANSFER -> {
                val payload = runCatching {
                    gson.fromJson(row.payloadJson, QueuedTransferPayload::class.java)
                }.getOrNull() ?: return null
                PendingQueueEntry(
                    id = row.id,
                    localNumber = row.localNumber,
                    kind = kind,
                    operationType = 8,
                    createdAtEpochMs = row.createdAtEpochMs,
                    status = row.status,
                    retryCount = row.retryCount,
                    lastError = row.lastError,
                    serverDocumentNumber = row.serverDocumentNumber,
                    operationPayload = null,
                    transferPayload = payload,
                    miDraft = null
                )
            }
            QueueEntryKind.MI_DRAFT -> {
                val dto = runCatching {
                    gson.fromJson(row.payloadJson, MicroinvestDraftRequestDTO::class.java)
                }.getOrNull() ?: return null
                PendingQueueEntry(
                    id = row.id,
                    localNumber = row.localNumber,
                    kind = kind,
                    operationType = row.operationType,
                    createdAtEpochMs = row.createdAtEpochMs,
                    status = row.status,
                    retryCount = row.retryCount,
                    lastError = row.lastError,
                    serverDocumentNumber = row.serverDocumentNumber,
                    operationPayload = null,
                    transferPayload = null,
                    miDraft = dto
                )
            }
        }
    }

    private fun loadAll(): List<StoredRow> {
        // A missing key reads as an empty array. Unparsable JSON also yields an empty list, which
        // hides the whole queue, and the next save then replaces it.
        val json = prefs.getString(queueKey, "[]") ?: "[]"
        val parsed = runCatching {
            val type = object : TypeToken<List<StoredRow>>() {}.type
            gson.fromJson<List<StoredRow>>(json, type).orEmpty()
        }.getOrElse { emptyList() }
        // Converted rows are not written back until a later saveAll, so the migration runs again
        // on each load until then.
        return parsed.map { migrateLegacyRow(it) }
    }

    /**
     * Стари записи имаха [StoredRow.payloadJson] = JSON масив от [CreateOperationDTO];
     * сега е [QueuedOperationPayload]. Конвертира ги при зареждане.
     */
    private fun migrateLegacyRow(row: StoredRow): StoredRow {
        // Only operation rows, or rows without a kind, can be in the legacy form.
        if (!row.kind.isNullOrBlank() && row.kind != QueueEntryKind.OPERATION.wire) return row
        // A JSON object means the payload is already a QueuedOperationPayload.
        if (row.payloadJson.trimStart().startsWith("{")) return row
        val lines = runCatching {
            val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
            gson.fromJson<List<CreateOperationDTO>>(row.payloadJson, type)
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return row
        // Partner, object, note and operation type come from the first line only, and the document
        // discount is set to zero.
        val first = lines.first()
        val ot = first.operationType
        // For example, a first line with type 11 yields style "write_off" and operation type 11.
        val migrated = QueuedOperationPayload(
            rows = lines,
            partnerId = first.partnerId,
            objectId = first.objectId,
            note = first.note,
            documentDiscountPercent = 0.0,
            orderDraftStyle = draftStyleForOperationType(ot),
            operationType = ot
        )
        return row.copy(
            kind = QueueEntryKind.OPERATION.wire,
            operationType = ot,
            payloadJson = gson.toJson(migrated)
        )
    }

    private fun saveAll(all: List<StoredRow>) {
        // Persists first, then publishes. The state changes at once even though apply writes to
        // disk asynchronously.
        prefs.edit().putString(queueKey, gson.toJson(all)).apply()
        state.value = all
    }

    /**
     * Persisted shape of one row. The kind holds the wire string of QueueEntryKind, and
     * payloadJson holds kind-specific JSON that is decoded only on read.
     */
    private data class StoredRow(
        val id: Long,
        val localNumber: Int,
        val kind: String = QueueEntryKind.OPERATION.wire,
        val operationType: Int = 2,
        val payloadJson: String,
        val createdAtEpochMs: Long,
        val status: String,
        val retryCount: Int = 0,
        val lastError: String? = null,
        val serverDocumentNumber: Int? = null,
        val serverSyncedAtEpochMs: Long? = null
    )

    companion object {
        /**
         * "sale" and any unknown style map to 2.
         */
        fun operationTypeForDraftStyle(style: String): Int =
            when (style) {
                ORDER_DRAFT_STYLE_WRITE_OFF -> 11
                ORDER_DRAFT_STYLE_LABELS -> 12
                ORDER_DRAFT_STYLE_DELIVERY -> 1
                ORDER_DRAFT_STYLE_TRANSFER -> 8
                else -> 2
            }

        /**
         * Only 1, 8, 11 and 12 have their own styles, so type 4 becomes "sale", which maps back to
         * 2 rather than 4.
         */
        fun draftStyleForOperationType(operationType: Int): String =
            when (operationType) {
                1 -> ORDER_DRAFT_STYLE_DELIVERY
                8 -> ORDER_DRAFT_STYLE_TRANSFER
                11 -> ORDER_DRAFT_STYLE_WRITE_OFF
                12 -> ORDER_DRAFT_STYLE_LABELS
                else -> ORDER_DRAFT_STYLE_SALE
            }

        /**
         * The Mi draft check runs first, so an Mi draft of type 12 gets the sale label. The
         * transfer label ignores the type.
         */
        fun operationLabel(operationType: Int, kind: QueueEntryKind): String =
            when {
                kind == QueueEntryKind.MI_DRAFT -> when (operationType) {
                    1 -> "Mi чернова — Доставка"
                    11 -> "Mi чернова — Изписване"
                    4 -> "Mi чернова — Ревизия"
                    else -> "Mi чернова — Продажба"
                }
                kind == QueueEntryKind.TRANSFER -> "Трансфер"
                operationType == 1 -> "Доставка"
                operationType == 11 -> "Изписване"
                operationType == 12 -> "Етикети (заявка)"
                else -> "Продажба"
            }
        private const val ORDER_DRAFT_STYLE_DELIVERY = "delivery"
        private const val ORDER_DRAFT_STYLE_SALE = "sale"
        private const val ORDER_DRAFT_STYLE_TRANSFER = "transfer"
        private const val ORDER_DRAFT_STYLE_WRITE_OFF = "write_off"
        private const val ORDER_DRAFT_STYLE_LABELS = "labels"
        @Volatile
        private var instance: PendingOperationsStore? = null

        /**
         * Double-checked locking on the volatile field creates one store per process, so every
         * caller shares the same mutex and state flow.
         */
        fun get(context: Context): PendingOperationsStore =
            instance ?: synchronized(this) {
                instance ?: PendingOperationsStore(context.applicationContext).also { instance = it }
            }
    }
}
