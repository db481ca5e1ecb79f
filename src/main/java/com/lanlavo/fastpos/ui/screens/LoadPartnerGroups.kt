package com.lanlavo.fastpos.ui.screens

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.model.PartnersGroupDTO

/** Групите клиенти от офлайн кеша. */
private fun loadPartnerGroups(context: Context): List<PartnersGroupDTO> =
    OfflineMasterDataCache.readPartnerGroups(context)
