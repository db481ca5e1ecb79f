/*
 * Five required Int ids (partner, good, object, user and operator) that Gson serializes under
 * snake_case keys such as good_id.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteItemRequestDTO(
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("operator_id") val operatorId: Int,
)
