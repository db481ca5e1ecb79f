package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.PartnerDTO

/**
 * Fetches all partners in one request of up to 50,000 rows; partners beyond that are not returned.
 */
internal class PartnersFetch(private val repository: OfflineRepository) {
    suspend operator fun invoke(): List<PartnerDTO> {
        // The first parameter keeps its default value; only the page size is given.
        return repository.requireBody(repository.api.getPartners(pageSize = 50_000))
    }
}
