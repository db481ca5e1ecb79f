/*
 * Bootstrap reply: validity, device id, message, optional config, registration and app blocks,
 * data generation. Every field has a default, so absent JSON keys keep them; mobile_app also reads
 * mobileApp.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class BootstrapResponseDTO(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("config") val config: StartupConfigDTO? = null,
    @SerializedName("registration") val registration: RegistrationDTO? = null,
    @SerializedName(value = "mobile_app", alternate = ["mobileApp"]) val mobileApp: MobileAppBootstrapDTO? = null,
    @SerializedName("data_generation") val dataGeneration: Long = 0L
)
