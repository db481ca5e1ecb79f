package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Ред от чернова за Микроинвест: артикул, количество и цена. */
data class MicroinvestDraftLineDTO(
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("qtty") val qtty: Double,
    @SerializedName("price") val price: Double,
)
