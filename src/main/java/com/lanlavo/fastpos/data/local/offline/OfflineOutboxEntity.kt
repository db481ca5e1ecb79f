package com.lanlavo.fastpos.data.local.offline

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One queued offline operation per row; id 0 lets Room assign the key on insert, and status starts
 * as PENDING.
 */
@Entity(
    tableName = "offline_outbox",
    indices = [Index("status"), Index("kind", "createdAtEpochMs")],
)
data class OfflineOutboxEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val kind: String,
    val operationType: Int,
    val clientAcct: Int,
    val payloadJson: String,
    val status: String = "PENDING",
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val lastError: String? = null,
    val serverAcct: Int? = null
)
