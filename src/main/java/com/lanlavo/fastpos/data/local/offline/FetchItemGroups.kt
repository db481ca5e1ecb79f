/*
 * Loads goods groups from the API and returns the response body through requireBody.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.GoodsGroupDTO

internal suspend fun OfflineRepository.fetchItemGroups(): List<GoodsGroupDTO> {
    return requireBody(api.getItemsGroups())
}
