/*
 * Requests a transfer batch that moves the listed operation lines from the source object to the
 * destination object.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreateTransferBatchRequestDTO(
    @SerializedName("source_object_id") val sourceObjectId: Int,
    @SerializedName("dest_object_id") val destObjectId: Int,
    @SerializedName("lines") val lines: List<CreateOperationDTO>
)
