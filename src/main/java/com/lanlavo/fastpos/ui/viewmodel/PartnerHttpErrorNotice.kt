/*
 * Reports a failed partner operations response to onError using only its HTTP status code, for
 * example "HTTP 500".
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

import retrofit2.Response

class PartnerHttpErrorNotice(
    private val onError: (String) -> Unit,
    private val resp: Response<List<OperationDTO>>
) {
    fun report() {
        onError("HTTP ${resp.code()}")
    }
}
