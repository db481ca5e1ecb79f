/*
 * Bootstrap fields read by Gson from snake_case keys, with the camelCase names also accepted
 * through alternate.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor and Gson keeps 0, "" and
 * false for absent keys.
 */
data class MobileAppBootstrapDTO(
    @SerializedName(value = "required_version_code", alternate = ["requiredVersionCode"])
    val requiredVersionCode: Int = 0,
    @SerializedName(value = "required_version_name", alternate = ["requiredVersionName"])
    val requiredVersionName: String = "",
    @SerializedName(value = "update_required", alternate = ["updateRequired"])
    val updateRequired: Boolean = false,
)
