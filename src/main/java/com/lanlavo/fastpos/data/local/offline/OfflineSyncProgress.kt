/*
 * Sync progress snapshot whose fraction gives step over totalSteps, clamped at 1.
 */
package com.lanlavo.fastpos.data.local.offline

data class OfflineSyncProgress(
    val step: Int,
    val totalSteps: Int,
    val message: String,
    val pendingCounts: OfflinePendingCounts = OfflinePendingCounts.ZERO,
) {
    val fraction: Float
        get() = when {
            // Non-positive totals yield 0, avoiding division by zero.
            totalSteps <= 0 -> 0f
            step >= totalSteps -> 1f
            else -> step.toFloat() / totalSteps.toFloat()
        }
}
