/*
 * Enumerates two invoicing choices, SALES and DELIVERIES, for callers to branch on.
 */
package com.lanlavo.fastpos.ui.screens

internal enum class InvoicingKind { SALES, DELIVERIES }
