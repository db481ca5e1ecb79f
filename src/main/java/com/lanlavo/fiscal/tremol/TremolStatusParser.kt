/*
 * Validates the two status bytes of a Tremol acknowledgement and throws TremolException when
 * either is not '0'. The device byte is checked before the command byte, so a device fault is
 * reported even when both fail.
 */
package com.lanlavo.fiscal.tremol

/**
 * Tremol ACK: два байта статуса — [0] ФУ, [1] команда ('0' = OK).
 */
internal object TremolStatusParser {

    /** Сообщения по коду ФУ (индекс = байт − '0'); пустая строка — нет описания. */
    private val FISCAL_DEVICE_ERRORS = arrayOf(
        "",
        "Няма хартия / принтер",
        "Препълване на регистри",
        "Грешка в часовника",
        "Отворен фискален бон",
        "Остатък от плащане",
        "Отворен нефискален бон",
        "Регистрирано плащане, бонът не е затворен",
        "Грешка във фискалната памет",
        "Грешна парола",
        "Липсва външен дисплей",
        "Блокировка 24ч — липсва Z отчет",
        "Прегряване на термоглавата",
        "Прекъсване на захранването при отворен бон",
        "Препълване на EJ",
        "Недостатъчни условия"
    )

    /** Сообщения по коду команды (индекс = байт − '0'). */
    private val COMMAND_ERRORS = arrayOf(
        "",
        "Невалидна команда",
        "Непозволена команда",
        "Z отчетът не е нулев",
        "Синтактична грешка",
        "Препълване на входни регистри",
        "Нулеви входни регистри",
        "Недостъпна корекция",
        "Недостатъчна сума"
    )

    fun requireAckOk(status: ByteArray, hint: String = "") {
        // Fewer than two bytes pass with no check and no exception.
        if (status.size < 2) return
        // Masking keeps bytes above 0x7F positive for both the index and the hex text.
        val a = status[0].toInt() and 0xFF
        val b = status[1].toInt() and 0xFF
        if (a != 0x30) {
            // The index is the code minus '0', so 0x32 gives entry 2. Codes below '0', codes past
            // the table and the empty entry all fall back to the hex text.
            val msg = FISCAL_DEVICE_ERRORS.getOrNull(a - 0x30)?.takeIf { it.isNotEmpty() }
                ?: "Грешка на ФУ (0x${a.toString(16)})"
            throw TremolException(prefix(hint, msg))
        }
        if (b != 0x30) {
            // For example, 0x39 gives index 9, which is past the nine entries, so the message
            // shows 0x39.
            val msg = COMMAND_ERRORS.getOrNull(b - 0x30)?.takeIf { it.isNotEmpty() }
                ?: "Грешка на команда (0x${b.toString(16)})"
            throw TremolException(prefix(hint, msg))
        }
    }

    /**
     * A hint of only whitespace counts as blank.
     */
    private fun prefix(hint: String, msg: String): String =
        if (hint.isBlank()) msg else "$hint: $msg"
}
