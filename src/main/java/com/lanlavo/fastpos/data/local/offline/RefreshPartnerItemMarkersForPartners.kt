/*
 * Starts one IO-dispatcher refreshPartnerItemMarker call per partner id, returning after all
 * finish.
 */
package com.lanlavo.fastpos.data.local.offline

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Refresh all partner markers in parallel.
 */
private suspend fun refreshPartnerItemMarkersForPartners(
    repository: OfflineRepository,
    partnerIds: List<Int>,
) = coroutineScope {
    // An empty list starts nothing; one failure cancels the others and rethrows.
    partnerIds
        .map { partnerId ->
            async(Dispatchers.IO) {
                repository.refreshPartnerItemMarker(partnerId)
            }
        }
        .awaitAll()
}
