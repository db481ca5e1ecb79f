/*
 * Reconciles the app's invoice number with the fiscal device's current invoice number. The number
 * is parsed first, so bad input fails with IllegalArgumentException. If the device is ahead of the
 * app, error() stops with IllegalStateException. If the device is behind, every branch ends in
 * setInterval(number, number), which narrows the device range to that single number. Equal numbers
 * change nothing.
 */
package com.lanlavo.fiscal

import java.io.IOException

/**
 * Задава интервала на фактурите във ФУ според номера от app, когато той се различава от очаквания.
 */
object FiscalInvoiceIntervalSync {
    const val RANGE_SPAN = 999_999L
    private const val MAX = 9_999_999_999L

    /**
     * @param invoiceNumber номер от app (цифри, напр. 87)
     */
    @Throws(IOException::class)
    fun prepareInterval(
        interval: FiscalInvoiceInterval,
        invoiceNumber: String,
        setInterval: (Long, Long) -> Unit,
    ) {
        val number = FiscalInvoiceNumberParser.parse(invoiceNumber)
        val start = interval.start
        val end = interval.end
        val current = interval.current

        // Example: current 85 and app 87 sets the interval to 87..87; current 90 and app 87
        // throws.
        if (current != number) {
            if (current > number) {
                error(
                    "ФУ очаква фактура № $current, а системата издаде № $number. " +
                        "Синхронизирайте номерацията на фактурите във фискалното устройство (меню на ФУ → номерация на фактури).",
                )
            }

            val hasRange = end > 0L && number in start..end
            if (hasRange && current < number) {
                setInterval(number, number)
                return
            }
            if (hasRange && current == number) {
                return
            }
            if (end <= 0L || start == 0L || number !in start..end) {
                setInterval(number, number)
                return
            }
        }
    }

    private fun endFor(start: Long): Long = (start + RANGE_SPAN).coerceAtMost(MAX)
}
