package com.lanlavo.fiscal.eltrade

object EltradeStatusErrors {

    /**
     * Return a Bulgarian error text if the status reports an error, otherwise null.
     *
     * An error is reported when bit 0x20 is set on status byte 0, 1 or 4, or when bit 0x02
     * is set on status byte 0 or 1.
     */
    fun describe(statusBytes: ByteArray): String? {
        // An empty array means no status was read, so no error is reported rather than a false
        // failure.
        if (statusBytes.isEmpty()) return null

        // Bytes are masked to 0..255 so bit tests are not affected by sign extension; missing
        // indices become null and simply do not contribute.
        val s = statusBytes.map { it.toInt() and 0xFF }
        val s0 = s.getOrNull(0)
        val s1 = s.getOrNull(1)
        val s4 = s.getOrNull(4)

        val session5Set = (s0 != null && (s0 and 0x20) != 0) ||
            (s1 != null && (s1 and 0x20) != 0) ||
            (s4 != null && (s4 and 0x20) != 0)
        val commandFailBit2 = (s0 != null && (s0 and 0x02) != 0) || (s1 != null && (s1 and 0x02) != 0)

        val hasError = session5Set || commandFailBit2
        if (!hasError) return null

        // Minimal, conservative mapping.
        return "ФУ отказа командата (статус грешка). Проверете дали сумата за сторно не надвишава остатъка по оригиналния фискален бон."
    }
}
