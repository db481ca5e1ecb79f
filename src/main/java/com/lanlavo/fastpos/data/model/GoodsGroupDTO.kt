/*
 * A goods group whose code encodes its nesting, three characters per level.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class GoodsGroupDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String
) {
    // Глубина вложенности
    val level: Int get() {
        if (code == "-1") return 0
        // For example, "001002" gives 6 / 3 = 2, and a length that is not a multiple of three is
        // truncated.
        return code.length / 3
    }

    // Код родительской группы (убираем последние 3 символа)
    val parentCode: String get() {
        if (code.length <= 3) return ""
        // For example, "001002" yields the parent "001".
        return code.dropLast(3)
    }
}
