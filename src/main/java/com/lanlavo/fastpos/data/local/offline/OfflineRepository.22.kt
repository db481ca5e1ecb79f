package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.MobileSyncAcctRangeDTO
import com.lanlavo.fastpos.data.model.MobileSyncLogRequestDTO
import kotlinx.coroutines.delay

class OfflineRepository private constructor(context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock so racing callers share one instance. The
                // application context avoids holding an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Задължителен запис в ApplicationLog. При неуспех хвърля.
     */
    suspend fun writeSyncApplicationLogMandatory(
        userId: Int,
        objectId: Int,
        mode: OfflineSyncLogMode,
        sessionStats: OfflineUploadSessionStats,
    ) {
        val uid = resolveSyncUserId(userId)
        // A resolved id of zero or less fails before any network call.
        if (uid <= 0) {
            throw IllegalStateException("Липсва user_id за запис в ApplicationLog.")
        }
        val safeObjectId = resolveSyncObjectId(objectId)
        val (siteLabel, siteCode) = syncLogContext()
        val modeApi = when (mode) {
            OfflineSyncLogMode.UPLOAD_ONLY -> "upload"
            OfflineSyncLogMode.FULL -> "full"
        }
        val acctRanges = sessionStats.acctRanges.map { (type, range) ->
            MobileSyncAcctRangeDTO(type = type.name, first = range.first, last = range.last)
        }
        // Sorted as strings, so the first and last numbers are the lexicographic min and max.
        // Blank entries are dropped, and an empty list sends nulls.
        val invoiceNums = sessionStats.issuedInvoiceNumbers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sortedBy { it }
        val dto = MobileSyncLogRequestDTO(
            userId = uid,
            objectId = safeObjectId,
            siteLabel = siteLabel,
            siteCode = siteCode,
            mode = modeApi,
            settledAmountBgn = sessionStats.settledAmountBgn,
            acctRanges = acctRanges,
            firstInvoiceNumber = invoiceNums.firstOrNull(),
            lastInvoiceNumber = invoiceNums.lastOrNull(),
            receivedInvoicesCount = sessionStats.receivedInvoiceCount,
        )
        // Keeps the previous message when an exception has a null message.
        var lastErr = "неизвестна грешка"
        // Up to three attempts with waits of 400 ms, then 800 ms, and no wait after the last one.
        // The return inside the inline runCatching leaves the whole function on the first
        // successful post.
        repeat(3) { attempt ->
            runCatching {
                postMobileSyncLog(dto)
                return
            }.onFailure { e ->
                lastErr = e.message ?: lastErr
            }
            if (attempt < 2) {
                delay((attempt + 1) * 400L)
            }
        }
        throw IllegalStateException("Не е записан лог в ApplicationLog: $lastErr")
    }
}
