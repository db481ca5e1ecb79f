package com.lanlavo.fastpos.ui.screens

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.model.PartnerDTO

/** Клиентите от офлайн кеша, без изтритите. */
private fun readActivePartners(context: Context): List<PartnerDTO> =
    OfflineMasterDataCache.readPartners(context)
        .filter { !it.deleted }
