package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Запись офлайн-очереди за нов партньор: локалният (отрицателен) id и заявката към сървъра. */
data class OfflinePartnerOutboxPayload(
    @SerializedName("local_partner_id") val localPartnerId: Int,
    @SerializedName("request") val request: CreatePartnerRequestDTO
)
