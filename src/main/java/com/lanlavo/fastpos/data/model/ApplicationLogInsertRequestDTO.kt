/*
 * Log-insert request body; Gson writes the snake_case keys, and message_source defaults to
 * fastpos.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class ApplicationLogInsertRequestDTO(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("message") val message: String,
    @SerializedName("message_source") val messageSource: String = "fastpos"
)
