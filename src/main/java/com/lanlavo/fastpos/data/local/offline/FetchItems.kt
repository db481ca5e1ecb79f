/*
 * Loads items from the API with a page size of 20000 and returns the body through requireBody.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.ItemDTO

internal suspend fun OfflineRepository.fetchItems(): List<ItemDTO> {
    return requireBody(api.getItems(pageSize = 20000))
}
