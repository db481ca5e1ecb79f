/*
 * Looks up a partner by ID on the IO dispatcher: it returns the cached master-data entry when one
 * matches, otherwise it searches a single 50,000-item API page, and it yields null when neither
 * source has the partner.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.model.PartnerDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Търси контрагент по ID — първо в кешираните master-data, после чрез API.
 */
internal suspend fun OrdersViewModel.findPartnerForSettlement(ctx: Context, partnerId: Int): PartnerDTO? {
    return withContext(Dispatchers.IO) {
        val cached = OfflineMasterDataCache.readPartners(ctx)
        cached.firstOrNull { it.id == partnerId }?.let { return@withContext it }
        // Any thrown exception gives null, and so does an unsuccessful response, whose null body
        // becomes an empty list.
        runCatching {
            api.getPartners(pageSize = 50_000).body()
                .orEmpty()
                .firstOrNull { it.id == partnerId }
        }.getOrNull()
    }
}
