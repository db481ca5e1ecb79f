package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Backend user_security API response.
 */
data class UserSecurityResponseDTO(
    @SerializedName("user_id")
    val userId: Int = 0,
    @SerializedName("blocked_controls")
    val blockedControls: List<String> = emptyList()
)
