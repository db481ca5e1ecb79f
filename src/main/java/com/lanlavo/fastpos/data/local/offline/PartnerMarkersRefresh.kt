/*
 * Fetches one partner's item markers from the API and merges them into the repository, wrapping
 * any thrown error in the returned Result.
 */
package com.lanlavo.fastpos.data.local.offline

internal class PartnerMarkersRefresh(
    private val repository: OfflineRepository,
    private val partnerId: Int,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        val r = repository.api.getPartnerItemMarkers(partnerId)
        // An unsuccessful response saves nothing and still yields success.
        if (r.isSuccessful) {
            val markers = r.body().orEmpty()
            repository.savePartnerItemMarkersMerged(partnerId, markers)
        }
    }
}
