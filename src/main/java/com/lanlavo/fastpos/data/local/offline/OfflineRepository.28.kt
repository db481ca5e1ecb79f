package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineRepository private constructor(context: Context) {

    private val db = OfflineDatabase.get(context)

    internal val dao = db.offlineDao()

    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // null check inside stops two threads from both building an instance. Only the
            // application context is kept, so the singleton never holds on to an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // Uploads pending outbox entries in order and stops at the first failure or transient interruption.
    suspend fun uploadPending(
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): UploadResult = coroutineScope {
        val pending = dao.pendingOutboxOrdered()
        if (pending.isEmpty()) {
            // An empty queue still reports 1/1, so listeners see a finished state.
            onProgress?.invoke(
                OfflineSyncProgress(
                    current = 1,
                    total = 1,
                    message = "Няма документи за качване",
                    pendingCounts = OfflinePendingCounts.ZERO
                )
            )
            return@coroutineScope UploadResult(0, emptyList())
        }
        val total = pending.size
        var progressCounts = OfflinePendingCounts.fromPendingEntries(pending)
        val doneCount = AtomicInteger(0)
        val lock = Mutex()
        val errors = mutableListOf<String>()
        val partnerIds = linkedSetOf<Int>()
        val createdInvoiceNumbers = mutableListOf<String>()
        val kindRanges = mutableMapOf<OfflineOutboxKind, IntRange>()
        val deliveryOperationAcctRanges = mutableMapOf<Int, IntRange>()
        // These kinds have no operation acct, so they are left out of settlement remapping and the
        // acct ranges.
        val nonOperationKinds = setOf(
            OfflineOutboxKind.SETTLEMENT,
            OfflineOutboxKind.FISCAL_ECR,
            OfflineOutboxKind.INVOICE,
            OfflineOutboxKind.CREDIT_NOTE_INVOICE,
            OfflineOutboxKind.DELIVERY_INVOICE,
            OfflineOutboxKind.PARTNER,
            OfflineOutboxKind.FAVORITE
        )
        var uploaded = 0
        var transientInterrupted = false
        var abortedDueToUploadFailure = false
        var totalSettledAmount = 0.0
        var deliveryInvoiceCount = 0

        // Widens the range to cover acct, e.g. 5..5 then acct 3 gives 3..5.
        fun bumpRange(map: MutableMap<OfflineOutboxKind, IntRange>, kind: OfflineOutboxKind, acct: Int) {
            val current = map[kind]
            map[kind] = if (current == null) {
                IntRange(acct, acct)
            } else {
                IntRange(minOf(current.first, acct), maxOf(current.last, acct))
            }
        }

        fun bumpOperationRange(map: MutableMap<Int, IntRange>, op: Int, acct: Int) {
            val current = map[op]
            map[op] = if (current == null) {
                IntRange(acct, acct)
            } else {
                IntRange(minOf(current.first, acct), maxOf(current.last, acct))
            }
        }

        fun emitProgress(message: String) {
            onProgress?.invoke(
                OfflineSyncProgress(
                    current = doneCount.get().coerceAtMost(total),
                    total = total,
                    message = message,
                    pendingCounts = progressCounts
                )
            )
        }

        for (summary in pending) {
            // Each entry is re-read because its status may have changed since the summary list was
            // built. Missing or already SENT entries are skipped without bumping doneCount, so
            // progress can finish below total.
            val entry = dao.getOutboxEntry(summary.id) ?: continue
            if (entry.status == "SENT") continue

            when (val attempt = uploadOutboxEntry(entry)) {
                is OutboxUploadAttempt.Success -> {
                    lock.withLock {
                        val sent = attempt.entry
                        dao.markOutboxSent(sent.id, attempt.serverAcct)
                        val kind = runCatching { OfflineOutboxKind.valueOf(sent.kind) }.getOrNull()
                        if (kind == OfflineOutboxKind.DELIVERY ||
                            kind == OfflineOutboxKind.STORNO ||
                            kind == OfflineOutboxKind.CREDIT
                        ) {
                            val operationObjectId = resolveObjectIdForOutboxEntry(sent)
                            refreshLocalStoreFromServer(operationObjectId)
                        }
                        // Pending settlements that point at the client acct are moved to the
                        // server acct. When the server returned no acct (0 or less), the client
                        // acct is kept.
                        if (kind != null && kind !in nonOperationKinds && sent.clientAcct > 0) {
                            val remapServerAcct = attempt.serverAcct.takeIf { it > 0 } ?: sent.clientAcct
                            remapPendingSettlementsForOperation(
                                operationType = sent.operationType,
                                clientAcct = sent.clientAcct,
                                serverAcct = remapServerAcct
                            )
                        }
                        // The local counter only moves forward, when the server acct is past the
                        // client one, so later offline documents do not reuse a number the server
                        // already took.
                        if (attempt.serverAcct > sent.clientAcct && attempt.serverAcct > 0 && sent.operationType > 0) {
                            val counterObjectId = resolveObjectIdForOutboxEntry(sent)
                            advanceAcctCounterAfterServerAcct(sent.operationType, counterObjectId, attempt.serverAcct)
                        }
                        uploaded += 1
                        progressCounts = progressCounts.decrementKind(sent.kind)
                        totalSettledAmount += attempt.settledAmountDelta
                        attempt.invoiceNumber?.takeIf { it.isNotEmpty() }?.let { createdInvoiceNumbers.add(it) }
                        attempt.creditNoteNumber?.takeIf { it.isNotEmpty() }?.let { createdInvoiceNumbers.add(it) }
                        if (attempt.deliveryInvoiceReceived) {
                            deliveryInvoiceCount += 1
                        }
                        if (kind == OfflineOutboxKind.FAVORITE) {
                            val favoritePayload = gson.fromJson(sent.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                            favoritePayload?.request?.partnerId?.takeIf { it > 0 }?.let { partnerIds.add(it) }
                        }
                        if (kind != null && kind !in nonOperationKinds) {
                            val effectiveAcct = when {
                                // With both accts present the larger one counts, e.g. client 12
                                // and server 15 give 15.
                                attempt.serverAcct > 0 && sent.clientAcct > 0 -> maxOf(sent.clientAcct, attempt.serverAcct)
                                attempt.serverAcct > 0 -> attempt.serverAcct
                                else -> sent.clientAcct
                            }
                            if (effectiveAcct > 0) {
                                bumpRange(kindRanges, kind, effectiveAcct)
                            }
                            if (sent.operationType > 0 && effectiveAcct > 0) {
                                bumpOperationRange(deliveryOperationAcctRanges, sent.operationType, effectiveAcct)
                            }
                        }
                    }
                    val done = doneCount.incrementAndGet()
                    emitProgress("Качено $done/$total")
                }
                is OutboxUploadAttempt.TransientInterruption -> {
                    lock.withLock {
                        transientInterrupted = true
                        errors.add(attempt.message)
                    }
                    val done = doneCount.incrementAndGet()
                    emitProgress("Качено $done/$total")
                    // Counted as done for progress only; `uploaded` is not bumped, and the rest of
                    // the queue waits.
                    abortedDueToUploadFailure = true
                    break
                }
                is OutboxUploadAttempt.Failure -> {
                    lock.withLock {
                        // A transient failure is not marked as an error, so the entry stays
                        // pending and is retried on the next sync. Any other failure records the
                        // error on the entry.
                        if (OfflineSyncErrorMessage.isTransientSyncInterruption(attempt.outboxError) ||
                            OfflineSyncErrorMessage.isTransientSyncInterruption(attempt.message)
                        ) {
                            transientInterrupted = true
                        } else {
                            dao.markOutboxError(attempt.entry.id, attempt.outboxError)
                        }
                        errors.add(attempt.message)
                    }
                    val done = doneCount.incrementAndGet()
                    emitProgress("Качено $done/$total")
                    // Stopping here keeps the queue order: later entries are never sent ahead of a
                    // failed one, and they stay pending.
                    abortedDueToUploadFailure = true
                    break
                }
            }
        }

        when {
            // A transient interruption wins over the plain failure message, because both flags are
            // set in that case.
            transientInterrupted -> emitProgress(
                "Синхронизацията е прекъсната ($uploaded/$total). " +
                    "Документите остават в опашката — опитайте отново."
            )
            abortedDueToUploadFailure -> emitProgress(
                "Качването е спряно при грешка ($uploaded/$total качени). " +
                    "Останалите документи изчакват."
            )
            else -> emitProgress("Качването приключи ($uploaded/$total).")
        }

        if (partnerIds.isNotEmpty()) {
            emitProgress("Обновяване на Любими след качване…")
            // If the favorites refresh fails, it is only logged, and the upload result is still
            // returned.
            runCatching {
                refreshPartnerItemMarkersForPartners(partnerIds)
            }.onFailure { error ->
                Log.w("OfflineSync", "refresh favorites after upload: ${error.message}")
            }
        }

        val stats = OfflineUploadSessionStats(
            totalSettledAmount = totalSettledAmount,
            acctRangeByKind = kindRanges.toMap(),
            deliveryOperationAcctRanges = deliveryOperationAcctRanges.toMap(),
            createdInvoiceNumbers = createdInvoiceNumbers.toList(),
            deliveryInvoiceCount = deliveryInvoiceCount
        )
        return@coroutineScope UploadResult(uploaded, errors, stats, transientInterrupted)
    }

}
