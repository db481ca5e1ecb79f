/*
 * Wraps a currency code, which is EUR when none is given.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class BaseCurrencyDTO(
    @SerializedName("currency") val currency: String = "EUR"
)
