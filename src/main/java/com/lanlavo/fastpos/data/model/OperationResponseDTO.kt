package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Отговор за операция — id и номер на документа */
data class OperationResponseDTO(
    @SerializedName("id")              val id:             Int?,
    @SerializedName("document_number") val documentNumber: Int?,
)
