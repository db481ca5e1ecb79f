package com.lanlavo.fastpos.ui.screens

/** Шаблон, с которым совпал код, и результат разбора кода по этому шаблону. */
data class RevisionTemplateBarcodeMatch(
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
