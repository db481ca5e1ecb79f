package com.lanlavo.fastpos.ui.screens

/**
 * The two kinds of invoicing, sales and deliveries.
 */
private enum class InvoicingKind { SALES, DELIVERIES }
