package com.lanlavo.fastpos.data.local.offline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Follow-ups of an upload-only pass, run in parallel: the counter refresh (only when the
 * outbox is empty) and the sync log (only when the upload had no errors).
 */
internal suspend fun CoroutineScope.runUploadOnlyJobs(
    repository: OfflineRepository,
    objectId: Int,
    uid: Int,
    userId: Int,
    uploadResult: OfflineRepository.UploadResult,
): Unit? {
    // Counters refresh only with valid ids and an empty outbox; while entries remain pending,
    // server counters could disagree with unsent local operations.
    val countersJob: Deferred<Unit>? = if (objectId > 0 && uid > 0) {
        val remainingPending = repository.dao.pendingOutboxCount()
        if (remainingPending == 0) {
            async { repository.refreshAcctCountersJob(objectId, uid) }
        } else {
            null
        }
    } else {
        null
    }
    // The log is written only for an error-free upload, independent of the counters job.
    val logJob: Deferred<Unit>? = if (uploadResult.errors.isEmpty()) {
        async { repository.writeUploadOnlyLog(userId, objectId, uploadResult) }
    } else {
        null
    }
    // Awaiting both ensures neither job outlives this call; a failure in either surfaces here.
    // Result is null when no log was written.
    countersJob?.await()
    return logJob?.await()
}
