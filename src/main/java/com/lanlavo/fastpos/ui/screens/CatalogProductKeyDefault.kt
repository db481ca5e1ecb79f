package com.lanlavo.fastpos.ui.screens

/** Type de contenu par défaut des éléments produits : toujours null. */
internal object CatalogProductKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
