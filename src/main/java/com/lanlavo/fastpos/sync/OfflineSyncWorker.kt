/*
 * Uploads queued offline operation documents to the server in a background job, with a price-rule
 * preview before each upload. enqueue schedules one unique job that needs a connected network.
 * doWork waits out an optional jitter, then holds a process-wide mutex so only one batch runs at a
 * time in this process. runSyncBatch takes at most twelve pending entries and uploads them, with
 * at most four in flight. Each upload previews its rows, applies the returned quantities, prices,
 * discounts and rule names, posts the rows, and reports Sent or Retry. The store is marked to
 * match, and any Retry or leftover entry makes the job ask for a retry.
 */
package com.lanlavo.fastpos.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.fastpos.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.ui.viewmodel.lotEndDateForPriceRulePreview
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class OfflineSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val JITTER_MS_KEY = "jitter_ms"
        /**
         * Entries past this count stay queued, and the run returns retry so a later run picks them
         * up.
         */
        private const val MAX_DOCS_PER_RUN = 12
        private const val UPLOAD_PARALLELISM = 4
        /**
         * Kept in the companion, so one lock is shared by every worker instance in the process.
         */
        private val syncRunMutex = Mutex()
        private const val UNIQUE_WORK_NAME = "offline_orders_sync"

        /**
         * Uploads the queued orders once a network is there. An order queued while a run is going
         * gets a run after it, since that run read the queue before.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(OfflineSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With APPEND_OR_REPLACE, a new request is chained after an unfinished run of the same
            // name. If that chain has failed or been cancelled, the new request replaces it.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }

    /**
     * Sent carries the server's document number, which is always above zero. Retry's message is
     * stored with the entry by markRetry.
     */
    private sealed class DocUploadResult {
        data class Sent(val documentNumber: Int) : DocUploadResult()
        data class Retry(val message: String) : DocUploadResult()
    }

    private suspend fun uploadPendingDocument(
        rows: List<CreateOperationDTO>,
        api: MicroinvestApiService,
        gson: Gson
    ): DocUploadResult {
        // An empty document is never posted; its entry stays queued with a retry message.
        if (rows.isEmpty()) {
            return DocUploadResult.Retry("Празен payload")
        }
        return try {
            // Sync-time price rules
            val rowsToSend = try {
                val previewRows = priceRulePreviewRequests(rows)
                // Preview only when every row has a partner; otherwise send the rows unchanged
                if (previewRows.all { it.partnerId > 0 }) {
                    val previewResponse = api.previewPriceRuleBatch(PriceRulePreviewBatchRequestDTO(previewRows))
                    val batchBody = previewResponse.body()
                    if (previewResponse.isSuccessful) {
                        // A non-blank stop message leaves uploadPendingDocument at once with
                        // Retry, and createOperation is never called for this document.
                        batchBody?.stopMessage?.takeIf { msg -> msg.isNotBlank() }?.let { stopMsg ->
                            return DocUploadResult.Retry(stopMsg)
                        }
                    }
                    // A failed preview call gives no results, so applyRulesBeforeSend returns
                    // every row with its own quantity, price and discount and with no rule names.
                    val previewResults: List<PriceRulePreviewResponseDTO> =
                        if (previewResponse.isSuccessful) {
                            batchBody
                                ?.results
                                ?: emptyList()
                        } else {
                            emptyList()
                        }

                    applyRulesBeforeSend(originalRows = rows, previewResults = previewResults)
                } else {
                    rows
                }
            } catch (_: Exception) {
                // If preview fails (e.g. timeout or parse error), continue without preview to avoid blocking sync.
                rows
            }

            val response = api.createOperation(rowsToSend)
            if (response.isSuccessful) {
                val bodyString = response.body()?.string()
                // "acct" is used when present, and otherwise "document_number". A missing field, a
                // null body or any parse error yields 0. For example, {"document_number":57} gives
                // Sent(57), but {"acct":0} gives Retry even if "document_number" is set.
                val acct = runCatching {
                    val json = gson.fromJson(bodyString ?: "", JsonObject::class.java)
                    if (json != null && json.has("acct")) json.get("acct").asInt
                    else json?.get("document_number")?.asInt ?: 0
                }.getOrNull() ?: 0
                if (acct > 0) {
                    DocUploadResult.Sent(acct)
                } else {
                    DocUploadResult.Retry("Липсва номер от сървъра")
                }
            } else {
                DocUploadResult.Retry("HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Catches failures from createOperation and from reading its body. Preview failures
            // are already caught above.
            DocUploadResult.Retry(e.message ?: "Sync exception")
        }
    }

    override suspend fun doWork(): Result {
        // A negative jitter is clamped to zero. Requests built by enqueue set no input data, so
        // they start without delay.
        val jitterMs = inputData.getLong(JITTER_MS_KEY, 0L).coerceAtLeast(0L)
        if (jitterMs > 0L) {
            delay(jitterMs)
        }
        // Returning inside withLock still releases the lock before doWork completes.
        syncRunMutex.withLock {
            return runSyncBatch()
        }
    }

    private suspend fun runSyncBatch(): Result = coroutineScope {
        val repository = PendingOperationsStore.get(applicationContext)
        val service = RetrofitClient.heavyApiService
        val gson = Gson()

        // The send-later queue's operations; its transfers and Mi drafts go to their own endpoints
        // from the document screen's queue prompt.
        val pending = repository.pendingEntries().filter { it.operationPayload != null }
        // Entries without an operation payload are neither sent nor marked, so an all-transfer
        // queue ends in success.
        if (pending.isEmpty()) {
            return@coroutineScope Result.success()
        }

        val batch = pending.take(MAX_DOCS_PER_RUN)
        // Worked example: with 15 pending entries, 12 are uploaded and anyRetry starts as true, so
        // the run returns retry even if all 12 are sent.
        var anyRetry = pending.size > batch.size
        val anyRetryLock = Mutex()
        // All batch coroutines start at once, but the semaphore lets only four uploads run
        // together. Marking happens after the permit is released.
        val limiter = Semaphore(UPLOAD_PARALLELISM)

        batch.map { p ->
            async {
                val upload = limiter.withPermit {
                    uploadPendingDocument(p.operationPayload?.rows.orEmpty(), service, gson)
                }
                // Repository updates are serialized
                anyRetryLock.withLock {
                    // The same lock guards anyRetry, which concurrent coroutines write.
                    when (upload) {
                        is DocUploadResult.Sent -> repository.markSent(p.id, upload.documentNumber)
                        is DocUploadResult.Retry -> {
                            repository.markRetry(p.id, upload.message)
                            anyRetry = true
                        }
                    }
                }
            }
        }.awaitAll()

        // A single Retry makes WorkManager run the whole job again under its backoff. Entries
        // already marked sent are assumed to drop out of pendingEntries.
        if (anyRetry) Result.retry() else Result.success()
    }
}

/** One price-rule preview request per row of a document, in the rows' order. */
internal fun priceRulePreviewRequests(rows: List<CreateOperationDTO>): List<PriceRulePreviewRequestDTO> =
    rows.map { row ->
        PriceRulePreviewRequestDTO(
            operationType = row.operationType,
            goodId = row.goodId,
            partnerId = row.partnerId ?: 0,
            partnerGroup = row.partnerGroup,
            objectGroup = row.objectGroup,
            objectId = row.objectId,
            date = row.date,
            price = row.priceOut,
            goodPriceIn = row.priceIn,
            discount = row.discount,
            qtty = row.qtty,
            goodsGroupCode = row.goodsGroupCode,
            userId = row.userId,
            userGroup = row.userGroup,
            goodBarcode1 = row.goodBarcode1,
            goodBarcode2 = row.goodBarcode2,
            goodBarcode3 = row.goodBarcode3,
            goodCatalog1 = row.goodCatalog1,
            goodCatalog2 = row.goodCatalog2,
            goodCatalog3 = row.goodCatalog3,
            goodName = row.goodName,
            lotEndDate = lotEndDateForPriceRulePreview(row.lotEndDate)
        )
    }

/**
 * A document's rows with the quantities, prices and discounts of their price-rule preview (matched
 * by position); the first row names the applied rules.
 */
internal fun applyRulesBeforeSend(
    originalRows: List<CreateOperationDTO>,
    previewResults: List<PriceRulePreviewResponseDTO>
): List<CreateOperationDTO> {
    // Gathers the applied rules of all rows and sorts them by priority, keeping input order on
    // ties. It then trims names, drops blanks, and keeps only the first of each name. For example,
    // [B p2, A p1, B p3] gives [A, B].
    val rulesForOrder: List<String> = previewResults
        .flatMap { it.appliedRules }
        .sortedBy { it.priority }
        .map { it.name.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    // Null rather than an empty list when no rule has a name.
    val ruleNamesField: List<String>? = rulesForOrder.takeIf { it.isNotEmpty() }

    // Rows are matched to previews by index. Rows without a preview keep their values, and extra
    // previews are ignored.
    return originalRows.mapIndexed { idx, row ->
        val pr = previewResults.getOrNull(idx)
        // A null, zero or negative final quantity keeps the row's quantity.
        val nextQtty = pr?.finalQtty?.takeIf { q -> q > 0.0 } ?: row.qtty
        // The final price wins whenever it differs by more than 1e-6 from the preview's initial
        // price or from the row's price. For example, with initial 10, final 10 and row 9.5, the
        // result is 10. The row's exact price is kept only when the final price is within 1e-6 of
        // both.
        val nextPriceOut =
            if (pr == null) row.priceOut
            else if (kotlin.math.abs(pr.finalPrice - pr.initialPrice) > 1e-6) pr.finalPrice
            else if (kotlin.math.abs(pr.finalPrice - row.priceOut) > 1e-6) pr.finalPrice
            else row.priceOut

        // A null final discount keeps the row's discount. Only the first row carries the rule
        // names; every other row gets null.
        row.copy(
            qtty = nextQtty,
            priceOut = nextPriceOut,
            discount = pr?.finalDiscount ?: row.discount,
            appliedRuleNames = if (idx == 0) ruleNamesField else null
        )
    }
}
