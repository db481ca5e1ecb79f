/*
 * A group's code holds its place in a tree, with three characters for each level.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PartnersGroupDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String
) {
    val level: Int get() = when {
        code == "-1" -> 0
        else -> code.length / 3
    }
    /**
     * For example, "001002" has level 2 and parent "001", while a code of three or fewer
     * characters gets an empty parent.
     */
    val parentCode: String get() = when {
        code.length <= 3 -> ""
        else -> code.dropLast(3)
    }
}
