/*
 * Gson-serialized request body holding three integer fields, each sent under a snake_case JSON
 * key.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class MarkSrcDocRequestDTO(
    @SerializedName("operation_type")
    val operationType: Int,
    @SerializedName("document_number")
    val documentNumber: Int,
    @SerializedName("src_doc_id")
    val srcDocId: Int
)
