package com.lanlavo.fastpos.ui.screens

/**
 * Marks which end of the fiscal period the calendar is editing.
 */
private enum class FiscalPeriodCalendarField { START, END }
