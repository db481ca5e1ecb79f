/*
 * Fetches item groups from the model's API, leaving status and body checks to the caller.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.GoodsGroupDTO

import retrofit2.Response

internal suspend fun loadItemGroups(model: OrdersViewModel): Response<List<GoodsGroupDTO>> =
    model.api.getItemsGroups()
