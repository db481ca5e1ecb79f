/*
 * Reports a failed delivery-request response to onError as the text HTTP followed by its status
 * code.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

import retrofit2.Response

internal fun reportDeliveryRequestHttpError(
    onError: (String) -> Unit,
    resp: Response<List<OperationDTO>>
) {
    onError("HTTP ${resp.code()}")
}
