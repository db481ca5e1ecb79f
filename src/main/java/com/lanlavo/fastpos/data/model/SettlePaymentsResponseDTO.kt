/*
 * Maps a settlement result: a success flag, the settled items, and the requested, settled and
 * remaining amounts.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each key can also be read in PascalCase, and settled_amount can also be read in camelCase.
 */
data class SettlePaymentsResponseDTO(
    @SerializedName("ok", alternate = ["Ok"])
    val ok: Boolean = false,
    @SerializedName("settled", alternate = ["Settled"])
    val settled: List<SettledPaymentItemDTO> = emptyList(),
    @SerializedName("requested_amount", alternate = ["RequestedAmount"])
    val requestedAmount: Double = 0.0,
    @SerializedName("settled_amount", alternate = ["SettledAmount", "settledAmount"])
    val settledAmount: Double = 0.0,
    @SerializedName("remaining_amount", alternate = ["RemainingAmount"])
    val remainingAmount: Double = 0.0
)
