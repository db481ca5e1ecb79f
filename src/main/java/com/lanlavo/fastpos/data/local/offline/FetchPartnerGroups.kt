/*
 * Loads partner groups from the API and returns the response body through requireBody.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.PartnersGroupDTO

internal suspend fun OfflineRepository.fetchPartnerGroups(): List<PartnersGroupDTO> {
    return requireBody(api.getPartnersGroups())
}
