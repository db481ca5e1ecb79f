/*
 * Pairs a matched item with its template string and parsed template barcode.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.ItemDTO

internal data class TemplateHit(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
