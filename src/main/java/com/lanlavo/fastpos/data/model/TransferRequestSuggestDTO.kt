package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Предложение за заявка за прехвърляне: редовете с предложени количества. */
data class TransferRequestSuggestDTO(
    @SerializedName("lines") val lines: List<TransferRequestSuggestLineDTO> = emptyList(),
)

data class TransferRequestSuggestLineDTO(
    @SerializedName(value = "good_id", alternate = ["goodId"]) val goodId: Int,
    @SerializedName(value = "suggested_qty", alternate = ["suggestedQty"]) val suggestedQty: Double,
)
