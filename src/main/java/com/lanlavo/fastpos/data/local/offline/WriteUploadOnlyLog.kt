/*
 * Passes the upload result's session statistics to writeSyncApplicationLogMandatory, tagged with
 * UPLOAD_ONLY mode, for the given user and object.
 */
package com.lanlavo.fastpos.data.local.offline

/** Mandatory sync log for an upload-only pass. */
internal suspend fun OfflineRepository.writeUploadOnlyLog(
    userId: Int,
    objectId: Int,
    uploadResult: OfflineRepository.UploadResult,
) {
    val st = uploadResult.sessionStats
    writeSyncApplicationLogMandatory(
        userId,
        objectId,
        OfflineSyncLogMode.UPLOAD_ONLY,
        st,
    )
}
