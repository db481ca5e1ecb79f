package com.lanlavo.fiscal

import java.time.LocalDate

/** Периодичен отчет за период [from; to]. */
data class FiscalPeriodReportRequest(
    val from: LocalDate,
    val to: LocalDate
)
