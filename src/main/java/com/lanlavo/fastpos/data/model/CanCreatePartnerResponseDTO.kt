/*
 * Reply on whether a user may create partners; a missing can_create_partner reads as true.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CanCreatePartnerResponseDTO(
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("can_create_partner") val canCreatePartner: Boolean = true
)
