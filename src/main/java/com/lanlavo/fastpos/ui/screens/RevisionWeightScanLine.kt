package com.lanlavo.fastpos.ui.screens

/** Строка ревизии при скане по весовому шаблону. */
data class RevisionWeightScanLine(
    val barcodeDisplay: String,
    val quantity: Double,
)
