/*
 * Bundles an id, an outbox kind and preformatted text labels describing one sync error item.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineOutboxKind

/**
 * The three Boolean flags default to false, so an item sets isNumberingError, needsRenumbering or
 * allowGapSync only when a caller passes them.
 */
data class OfflineSyncErrorItem(
    val id: Long,
    val kind: OfflineOutboxKind,
    val kindLabel: String,
    val documentLabel: String,
    val createdAtLabel: String,
    val summary: String,
    val technicalDetail: String,
    val suggestion: String,
    val discardWarning: String,
    val isNumberingError: Boolean = false,
    val needsRenumbering: Boolean = false,
    val allowGapSync: Boolean = false
)
