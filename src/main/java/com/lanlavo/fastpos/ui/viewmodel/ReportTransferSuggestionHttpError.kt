/*
 * Reports a failed transfer-suggestion response as zero counts, with its HTTP status code and
 * status message.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.TransferRequestSuggestDTO

import retrofit2.Response

internal fun reportTransferSuggestionHttpError(
    onFinished: (Int, Int, String) -> Unit,
    resp: Response<TransferRequestSuggestDTO>,
) {
    onFinished(
        0,
        0,
        "HTTP ${resp.code()}: ${resp.message()}",
    )
}
