/*
 * Room row of offline sync bookkeeping, its id defaulting to 1: epoch-ms upload and download
 * times, a generation, the object id and JSON array strings defaulting to "[]".
 */
package com.lanlavo.fastpos.data.local.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_sync_meta")
data class OfflineSyncMetaEntity(
    @PrimaryKey
    val id: Int = 1,
    val lastDownloadAtEpochMs: Long = 0L,
    val lastUploadAtEpochMs: Long = 0L,
    val dataGeneration: Long = 0L,
    val objectId: Int = 0,
    val deliveryRequestsJson: String = "[]",
    val customerOrdersJson: String = "[]",
)
