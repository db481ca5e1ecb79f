package com.lanlavo.fastpos.util

/** Общи полета от въвеждаем баркод за партида → печат на етикет. */
data class LotLabelBarcodeInput(
    val quantity: Double,
    val lot: String?,
    val endDate: String?,
    val productionDate: String?,
    val serialNo: String?,
    val location: String?
)
