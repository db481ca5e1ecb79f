/*
 * One label template read from JSON; every field is nullable and defaults to null, so absent keys
 * stay null.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class LabelTemplateEntryDTO
constructor(
    @SerializedName("name") val name: String? = null,
    @SerializedName(
        "file_name",
    ) val fileName: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("sha256") val sha256: String? = null,
)
