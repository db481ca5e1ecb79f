package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Справка за фирма по Bulstat, ДДС номер или име. */
data class PartnerLookupRequestDTO(
    @SerializedName("q") val q: String
)
