package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO

class OfflineRepository(
    private val context: Context,
    private val accountingRepo: AccountingRepository,
    private val masterRepo: MasterRepository
) {

    // Outcome of an outbox upload run.
    data class UploadResult(
        val uploaded: Int,
        val errors: List<String>,
        val sessionStats: OfflineUploadSessionStats = OfflineUploadSessionStats(),
        val networkInterrupted: Boolean = false
    )

    // Outcome of a full sync run: the upload result plus the downloaded sync pack.
    data class SyncRunResult(
        val upload: UploadResult,
        val pack: OfflineSyncPackDTO
    )

    // Counts of master data rows refreshed.
    data class MasterDataRefreshResult(
        val itemsCount: Int,
        val partnersCount: Int,
        val priceRulesCount: Int
    )

    // Outcome of uploading a single outbox entry.
    private sealed class OutboxUploadAttempt {
        /**
         * The defaults describe an upload that settled no amount and returned no invoice or credit
         * note number.
         */
        data class Success(
            val entry: OfflineOutboxEntity,
            val serverAcct: Int,
            val settledAmountDelta: Double = 0.0,
            val invoiceNumber: String? = null,
            val creditNoteNumber: String? = null,
            val deliveryInvoiceReceived: Boolean = false
        ) : OutboxUploadAttempt()

        /**
         * Unlike Failure, this case carries only a message and no outboxError text, so nothing
         * here is meant to be recorded against the entry.
         */
        data class TransientInterruption(
            val entry: OfflineOutboxEntity,
            val message: String
        ) : OutboxUploadAttempt()

        /**
         * Keeps two separate texts: message for the run's report and outboxError for the entry
         * itself.
         */
        data class Failure(
            val entry: OfflineOutboxEntity,
            val message: String,
            val outboxError: String
        ) : OutboxUploadAttempt()
    }

}
