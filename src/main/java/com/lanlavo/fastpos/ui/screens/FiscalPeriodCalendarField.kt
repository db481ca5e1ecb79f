/*
 * Enumerates two fields, START and END, that callers choose between.
 */
package com.lanlavo.fastpos.ui.screens

internal enum class FiscalPeriodCalendarField { START, END }
