/*
 * Wraps the JSON "templates" array, which defaults to an empty list.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class LabelTemplatesPackDTO
constructor(@SerializedName("templates") val templates: List<LabelTemplateEntryDTO> = emptyList())
