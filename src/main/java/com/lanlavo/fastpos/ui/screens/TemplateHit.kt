/*
 * Pairs a matched item with the template and its parsed barcode result.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.ItemDTO

private data class TemplateHit(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode
)
