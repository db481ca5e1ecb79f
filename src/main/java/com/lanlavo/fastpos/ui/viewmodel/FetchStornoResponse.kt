/*
 * Sends storno rows through the view model's heavyApi.createOperation and returns the raw
 * response.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.fetchStornoResponse(
    rows: List<com.lanlavo.fastpos.data.model.CreateOperationDTO>,
): retrofit2.Response<okhttp3.ResponseBody> = heavyApi.createOperation(rows)
