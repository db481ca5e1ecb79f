package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

// Модель для серверного товара (goods)
data class ItemDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String?,
    @SerializedName("barcode1") val barcode: String?,
    @SerializedName("barcode2") val barcode2: String? = null,
    @SerializedName("barcode3") val barcode3: String? = null,
    @SerializedName("catalog1") val catalog1: String? = null,
    @SerializedName("catalog2") val catalog2: String? = null,
    @SerializedName("catalog3") val catalog3: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName(value = "name2", alternate = ["name_2", "Name2"])
    val name2: String? = null,
    /** Also accepted from the server as `Description` or `good_description`. */
    @SerializedName(value = "description", alternate = ["Description", "good_description"])
    val description: String? = null,
    @SerializedName("measure1") val measure: String?,
    @SerializedName("price_out1") val priceOut1: Double?, // Цена продажи 1
    @SerializedName("price_out2") val priceOut2: Double?, // Цена продажи 2
    @SerializedName("price_out3") val priceOut3: Double?, // Цена продажи 3
    @SerializedName("price_out4") val priceOut4: Double?, // Цена продажи 4
    @SerializedName("price_out5") val priceOut5: Double?, // Цена продажи 5
    @SerializedName("price_out6") val priceOut6: Double?, // Цена продажи 6
    @SerializedName("price_out7") val priceOut7: Double?, // Цена продажи 7
    @SerializedName("price_out8") val priceOut8: Double?, // Цена продажи 8
    @SerializedName("price_out9") val priceOut9: Double?, // Цена продажи 9
    @SerializedName("price_out10") val priceOut10: Double?, // Цена продажи 10
    @SerializedName("price_in") val priceIn: Double?, // Цена закупки
    /** Цена закупки последней доставки. */
    @SerializedName("last_delivery_price_in") val lastDeliveryPriceIn: Double? = null,
    @SerializedName("group_id") val groupId: Int?,
    @SerializedName("deleted") val deleted: Boolean = false,
    /** НДС — ставка в процентах; группа НДС приходит в vat_group. */
    @SerializedName("vat_rate") val vatRatePercent: Double? = null,
    @SerializedName("vat_group") val vatGroup: String? = null
) {
    // Returns the raw priceOut1, so unlike catalogSalePriceForObjectPriceGroup it may be null,
    // negative or non-finite.
    val price: Double? get() = priceOut1 // То же, что priceOut1

    /**
     * @param objectPriceGroup 0..9 — `goods.price_out1`..`price_out10`; other values use `price_out1`.
     * Missing, non-finite or negative prices yield 0.0.
     */
    fun catalogSalePriceForObjectPriceGroup(objectPriceGroup: Int): Double =
        when (objectPriceGroup) {
            // Group numbers are zero-based while column names start at 1: group 0 reads price_out1
            // and group 9 reads price_out10.
            0 -> priceOut1
            1 -> priceOut2
            2 -> priceOut3
            3 -> priceOut4
            4 -> priceOut5
            5 -> priceOut6
            6 -> priceOut7
            7 -> priceOut8
            8 -> priceOut9
            9 -> priceOut10
            else -> priceOut1
        }?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0

    /**
     * Для каждой колонки цены продажи берёт значение из [local], если оно конечное, неотрицательное
     * и отличается от текущего больше чем на 1e-4 (или текущего нет); иначе оставляет текущее.
     */
    fun mergeLocalSalePriceColumns(local: ItemDTO): ItemDTO {
        fun pickDenseSlot(local: Double?, other: Double?): Double? {
            // A missing, non-finite or negative local price never overwrites; the current value is
            // returned unchanged, even if it is null.
            val l = local?.takeIf { it.isFinite() && it >= 0.0 } ?: return other
            other?.let {
                // A local price wins when it differs from the current one by more than 1e-4, so
                // values within that tolerance keep the current one. Example: current 10.0, local
                // 10.00005 keeps 10.0; local 10.5 gives 10.5.
                if (kotlin.math.abs(l - it) > 1e-4) return l
            } ?: return l
            // Reached only when both prices exist and lie within 1e-4, so the current value is
            // kept.
            return other
        }
        // Only the ten sale price columns are merged; purchase prices, barcodes, names and every
        // other field come from this object.
        return copy(
            priceOut1 = pickDenseSlot(local.priceOut1, priceOut1),
            priceOut2 = pickDenseSlot(local.priceOut2, priceOut2),
            priceOut3 = pickDenseSlot(local.priceOut3, priceOut3),
            priceOut4 = pickDenseSlot(local.priceOut4, priceOut4),
            priceOut5 = pickDenseSlot(local.priceOut5, priceOut5),
            priceOut6 = pickDenseSlot(local.priceOut6, priceOut6),
            priceOut7 = pickDenseSlot(local.priceOut7, priceOut7),
            priceOut8 = pickDenseSlot(local.priceOut8, priceOut8),
            priceOut9 = pickDenseSlot(local.priceOut9, priceOut9),
            priceOut10 = pickDenseSlot(local.priceOut10, priceOut10),
        )
    }

    // Mirrors catalogSalePriceForObjectPriceGroup for groups 0..9, but an out-of-range group
    // returns this unchanged instead of writing price_out1. newPrice is stored as given, with no
    // finite or non-negative check.
    fun withCatalogSalePriceForObjectPriceGroup(objectPriceGroup: Int, newPrice: Double): ItemDTO =
        when (objectPriceGroup) {
            0 -> copy(priceOut1 = newPrice)
            1 -> copy(priceOut2 = newPrice)
            2 -> copy(priceOut3 = newPrice)
            3 -> copy(priceOut4 = newPrice)
            4 -> copy(priceOut5 = newPrice)
            5 -> copy(priceOut6 = newPrice)
            6 -> copy(priceOut7 = newPrice)
            7 -> copy(priceOut8 = newPrice)
            8 -> copy(priceOut9 = newPrice)
            9 -> copy(priceOut10 = newPrice)
            else -> this
        }
}
