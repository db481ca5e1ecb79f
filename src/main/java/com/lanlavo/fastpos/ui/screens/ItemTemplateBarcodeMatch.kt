/*
 * Pairs an item with its template string and the parsed barcode result.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.ItemDTO

data class ItemTemplateBarcodeMatch(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode
)
