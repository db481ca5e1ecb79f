/*
 * Turns a report period into SQL datetime bounds and lists the periods a screen offers. sqlRange
 * builds a half-open range from the start of the first day to the start of the day after the last
 * day, using the device's local date and yyyy-MM-dd HH:mm:ss text. ALL gives no bounds, and the
 * offline option list swaps the seven-day period for ALL.
 */
package com.lanlavo.fastpos.ui.viewmodel

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Период за справка по операции.
 */
enum class OrdersUserRealTimeFilter(val label: String) {
    TODAY("Днес"),
    YESTERDAY("Вчера"),
    LAST_3_DAYS("3 дни"),
    LAST_7_DAYS("7 дни"),
    ALL("Всички");

    companion object {
        private val sqlFmt: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** [Pair] (start_sql datetime, end_sql upper exclusive). Null = без ограничение по дата (All). */
        fun sqlRange(filter: OrdersUserRealTimeFilter): Pair<String?, String?> {
            // Read once, so both bounds come from the same day even if midnight passes during the
            // call.
            val today = LocalDate.now()
            return when (filter) {
                TODAY ->
                    sqlRangeStart(today) to sqlRangeEndExclusive(today)

                YESTERDAY -> {
                    val y = today.minusDays(1)
                    sqlRangeStart(y) to sqlRangeEndExclusive(y)
                }

                LAST_3_DAYS -> {
                    // Minus two because the range includes today, so it covers today and the two
                    // days before.
                    val start = today.minusDays(2)
                    sqlRangeStart(start) to sqlRangeEndExclusive(today)
                }

                LAST_7_DAYS -> {
                    val start = today.minusDays(6)
                    sqlRangeStart(start) to sqlRangeEndExclusive(today)
                }

                ALL -> null to null
            }
        }

        private fun sqlRangeStart(day: LocalDate): String =
            day.atStartOfDay().format(sqlFmt)

        /**
         * The bound is the next day's midnight, so a query must compare with < to leave that
         * instant out.
         */
        private fun sqlRangeEndExclusive(day: LocalDate): String =
            day.plusDays(1).atStartOfDay().format(sqlFmt)

        fun optionsForOfflineMode(explicitOffline: Boolean): List<OrdersUserRealTimeFilter> =
            if (explicitOffline) {
                listOf(TODAY, YESTERDAY, LAST_3_DAYS, ALL)
            } else {
                listOf(TODAY, YESTERDAY, LAST_3_DAYS, LAST_7_DAYS)
            }

        fun standardOnlineReportPeriods(): List<OrdersUserRealTimeFilter> =
            listOf(TODAY, YESTERDAY, LAST_3_DAYS, LAST_7_DAYS)
    }
}
