package com.lanlavo.fastpos.data.local.offline

/**
 * Count of outbox entries per kind, with the kind kept as a raw string.
 */
data class OutboxKindCountRow(
    val kind: String,
    val count: Int
)
