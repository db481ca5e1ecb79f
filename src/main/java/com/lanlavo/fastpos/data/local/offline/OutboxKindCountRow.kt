package com.lanlavo.fastpos.data.local.offline

import androidx.room.ColumnInfo

/**
 * Count of outbox entries per kind, with the kind kept as a raw string.
 */
data class OutboxKindCountRow(
    val kind: String,
    // The DAO query names the count column pendingCount.
    @ColumnInfo(name = "pendingCount")
    val count: Int
)
