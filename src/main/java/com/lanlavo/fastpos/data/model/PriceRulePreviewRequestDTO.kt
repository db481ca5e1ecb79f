/*
 * Describes the price-rule preview request sent as JSON through Gson, with each property written
 * under the snake_case key named in its SerializedName annotation. A caller builds one instance
 * per good and counterparty to ask how price rules would change its price, discount and quantity.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only operationType, goodId, partnerId, objectId and price lack defaults, so every caller must
 * supply them. Numeric defaults go out as real zeros: for example, qtty left unset is sent as 0.0,
 * the same as an explicit 0.0.
 */
data class PriceRulePreviewRequestDTO(

    @SerializedName("operation_type")
    val operationType: Int,

    @SerializedName("good_id")
    val goodId: Int,

    @SerializedName("partner_id")
    val partnerId: Int,

    @SerializedName("partner_group")
    val partnerGroup: String? = null,

    @SerializedName("object_group")
    val objectGroup: String? = null,

    @SerializedName("object_id")
    val objectId: Int,

    @SerializedName("date")
    val date: String? = null,

    @SerializedName("price")
    val price: Double,

    @SerializedName("good_price_in")
    val goodPriceIn: Double = 0.0,

    @SerializedName("discount")
    val discount: Double = 0.0,

    @SerializedName("qtty")
    val qtty: Double = 0.0,

    @SerializedName("goods_group_code")
    val goodsGroupCode: String? = null,

    @SerializedName("user_id")
    val userId: Int = 0,

    @SerializedName("user_group")
    val userGroup: String? = null,

    @SerializedName("good_barcode1")
    val goodBarcode1: String? = null,

    @SerializedName("good_barcode2")
    val goodBarcode2: String? = null,

    @SerializedName("good_barcode3")
    val goodBarcode3: String? = null,

    @SerializedName("good_catalog1")
    val goodCatalog1: String? = null,

    @SerializedName("good_catalog2")
    val goodCatalog2: String? = null,

    @SerializedName("good_catalog3")
    val goodCatalog3: String? = null,

    @SerializedName("good_name")
    val goodName: String? = null,

    @SerializedName("lot_end_date")
    val lotEndDate: String? = null,

    @SerializedName("note")
    val note: String? = null
)
