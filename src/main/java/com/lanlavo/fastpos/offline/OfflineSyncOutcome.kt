/*
 * Holds a sync result message, an optional required app update, and a flag that offers a full
 * sync.
 */
package com.lanlavo.fastpos.offline

import com.lanlavo.fastpos.update.ManagerAppVersionProbe

data class OfflineSyncOutcome(
    val message: String,
    val appUpdateRequired: ManagerAppVersionProbe.UpdateRequirement? = null,
    val offerFullSyncAfterUpdate: Boolean = false
)
