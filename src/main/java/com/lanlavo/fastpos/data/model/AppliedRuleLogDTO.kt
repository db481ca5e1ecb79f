/*
 * An applied rule's name plus an optional user_real_time string, null unless set.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class AppliedRuleLogDTO(
    @SerializedName("name") val name: String,
    @SerializedName("user_real_time") val userRealTime: String? = null
)
