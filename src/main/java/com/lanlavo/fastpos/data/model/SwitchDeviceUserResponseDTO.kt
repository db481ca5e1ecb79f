/*
 * Reply to a device user switch, carrying a validity flag, the device id, a startup config and
 * message or error text.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * valid defaults to false, so a body without it reads as invalid.
 */
data class SwitchDeviceUserResponseDTO(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("device_id", alternate = ["deviceId"]) val deviceId: String? = null,
    @SerializedName("config") val config: StartupConfigDTO? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null
)
