package com.lanlavo.fastpos.ui.viewmodel

/** nested lot rows on a search line. */
data class SaleItemSearchLineLotUi(
    val lot: String? = null,
    val lotId: Int? = null,
    val endDate: String? = null,
    val productionDate: String? = null,
    val serialNo: String? = null,
    val storageLocation: String? = null,
    val quantity: Double? = null
)
