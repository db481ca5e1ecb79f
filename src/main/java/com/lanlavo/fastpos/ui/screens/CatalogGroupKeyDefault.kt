package com.lanlavo.fastpos.ui.screens

/** Type de contenu par défaut des éléments de groupes : toujours null. */
internal object CatalogGroupKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
