package com.lanlavo.fastpos.util

/**
 * Лимити при зареждане на каталога.
 */
object CatalogFetchLimits {

    /** Размер на страница при зареждане на каталога. */
    const val ITEMS_PAGE_SIZE = 20_000
}
