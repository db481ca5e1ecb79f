/*
 * Carries a company's registration details: names, contact data, tax and bank identifiers, and
 * notes. Each property is an optional string that defaults to null. Because every parameter has a
 * default, Kotlin also generates a no-argument constructor, so JSON that omits a key leaves that
 * property null.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * On read, Gson accepts the primary name or any alternate. On write, it emits only the primary
 * name. For example, incoming "TaxNo" or "tax_no" fills taxNo and is written back as "taxNo".
 */
data class RegistrationDTO(
    @SerializedName("company")
    val company: String? = null,

    @SerializedName(value = "company2", alternate = ["Company2"])
    val company2: String? = null,

    @SerializedName("mol")
    val mol: String? = null,

    @SerializedName(value = "mol2", alternate = ["MOL2", "Mol2"])
    val mol2: String? = null,

    @SerializedName("city")
    val city: String? = null,

    @SerializedName(value = "city2", alternate = ["City2"])
    val city2: String? = null,

    @SerializedName("address")
    val address: String? = null,

    @SerializedName(value = "address2", alternate = ["Address2"])
    val address2: String? = null,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName(value = "taxNo", alternate = ["tax_no", "TaxNo"])
    val taxNo: String? = null,

    @SerializedName(value = "bulstat", alternate = ["Bulstat"])
    val bulstat: String? = null,

    @SerializedName(value = "bankName", alternate = ["bank_name"])
    val bankName: String? = null,

    @SerializedName(value = "bankCode", alternate = ["bank_code"])
    val bankCode: String? = null,

    @SerializedName(value = "bankAcct", alternate = ["bank_acct"])
    val bankAcct: String? = null,

    @SerializedName("note1")
    val note1: String? = null,

    @SerializedName("note2")
    val note2: String? = null,
)
