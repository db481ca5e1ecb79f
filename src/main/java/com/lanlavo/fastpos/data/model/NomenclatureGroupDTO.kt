/*
 * Gson model of a nomenclature group: a numeric id plus a string code and name.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class NomenclatureGroupDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String
)
