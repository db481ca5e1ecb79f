/*
 * Delegates directly to refreshAcctCountersFromServer with the same objectId and uid.
 */
package com.lanlavo.fastpos.data.local.offline

internal suspend fun OfflineRepository.refreshAcctCountersJob(objectId: Int, uid: Int) {
    refreshAcctCountersFromServer(objectId, uid)
}
