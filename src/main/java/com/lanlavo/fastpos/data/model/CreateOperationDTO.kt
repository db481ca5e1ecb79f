package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data Transfer Object for creating a new Operation.
 * Backend API uses snake_case for all field names.
 */
data class CreateOperationDTO(
    // ===================== CORE OPERATION FIELDS =====================
    @SerializedName("operation_type")
    val operationType: Int,

    @SerializedName("date")
    val date: String,

    @SerializedName("object_id")
    val objectId: Int,

    @SerializedName("partner_id")
    val partnerId: Int?, // Client/Partner ID (nullable)

    @SerializedName("operator_id")
    val operatorId: Int,

    @SerializedName("user_id")
    val userId: Int,

    @SerializedName("note")
    val note: String?, // Optional note/comment

    // ===================== GOOD/PRODUCT IDENTIFICATION =====================
    @SerializedName("good_id")
    val goodId: Int, // Product ID

    @SerializedName("qtty")
    val qtty: Double,

    @SerializedName("price_in")
    val priceIn: Double, // Purchase price

    @SerializedName("price_out")
    val priceOut: Double, // Selling price

    // ===================== ADDITIONAL FIELDS & NULLABLE (LOT, EXPIRY, SERIAL) =====================
    @SerializedName("discount")
    val discount: Double = 0.0,

    @SerializedName("lot")
    val lot: String = "NA",

    @SerializedName("lot_id")
    val lotId: Int? = null,

    @SerializedName("lot_end_date")
    val lotEndDate: String? = null,

    @SerializedName("lot_serial_no")
    val lotSerialNo: String? = null,

    @SerializedName("lot_production_date")
    val lotProductionDate: String? = null,

    @SerializedName("storage_location")
    val storageLocation: String? = null,

    // ===================== AUDIT & APPLIED RULES =====================
    @SerializedName("applied_rule_names")
    val appliedRuleNames: List<String>? = null,

    @SerializedName("goods_group_code")
    val goodsGroupCode: String? = null,

    @SerializedName("partner_group")
    val partnerGroup: String? = null,

    @SerializedName("object_group")
    val objectGroup: String? = null,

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

    // ===================== SYSTEM TRACKING FIELDS =====================
    @SerializedName("src_doc_id")
    val srcDocId: Int? = null,

    @SerializedName("requested_acct")
    val requestedAcct: Int? = null,

    @SerializedName("user_real_time")
    val userRealTime: String? = null,

    @SerializedName("client_op_id")
    val clientOpId: String? = null
)
