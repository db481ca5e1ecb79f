/*
 * Request body to reassign a device to a new user, sent with a card number.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class SwitchDeviceUserRequestDTO(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("new_user_id") val newUserId: Int,
    @SerializedName("card_number") val cardNumber: String
)
