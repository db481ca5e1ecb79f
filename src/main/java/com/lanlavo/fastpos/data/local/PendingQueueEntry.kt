/*
 * Holds one queued record: its ids, kind, operation type, creation time in epoch milliseconds,
 * status text and retry count with the last error, plus three optional payloads that all default
 * to null.
 */
package com.lanlavo.fastpos.data.local

import com.lanlavo.fastpos.data.model.MicroinvestDraftRequestDTO

data class PendingQueueEntry(
    val id: Long,
    /** Локальный номер записи. */
    val localNumber: Int,
    val kind: QueueEntryKind,
    val operationType: Int,
    val createdAtEpochMs: Long,
    val status: String,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val serverDocumentNumber: Int? = null,
    val operationPayload: QueuedOperationPayload? = null,
    val transferPayload: QueuedTransferPayload? = null,
    /** Черновик выгрузки в Микроинвест. */
    val miDraft: MicroinvestDraftRequestDTO? = null,
)
