/*
 * Pairs a payment type's id and name with its integer payment method code.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PaymentTypeDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("payment_method") val paymentMethod: Int
)
