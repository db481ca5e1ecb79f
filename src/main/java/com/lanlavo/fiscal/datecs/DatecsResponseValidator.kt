package com.lanlavo.fiscal.datecs

/**
 * Проверки на текстови отговори (payload) от Datecs.
 */
object DatecsResponseValidator {

    /**
     * Очаква payload от команда с полета, разделени с TAB или запетая, където **първото поле е errorCode**.
     *
     * Ако errorCode=0, липсва или не е число -> успех.
     * Иначе -> [DatecsFiscalException] с изясняваща грешка.
     */
    fun requireSuccessErrorCode(payload: String, commandHint: String = "") {
        // Only the first TAB- or comma-separated field is treated as the error code.
        val first = payload.split('\t', ',').firstOrNull()?.trim().orEmpty()
        if (first.isEmpty()) return
        // A non-numeric first field is taken as ordinary data, not as a failure.
        val code = first.toIntOrNull() ?: return
        if (code == 0) return
        // The hint is appended in parentheses only when non-blank.
        val cmd = if (commandHint.isBlank()) "" else " ($commandHint)"
        val msg = groupCErrorMessage(code)
        throw DatecsFiscalException(
            if (msg != null) "Фискалното устройство върна грешка$cmd: $msg (код $code)"
            else "Фискалното устройство върна грешка$cmd: код $code"
        )
    }

    /**
     * Кратък речник с пояснения за някои Group-C кодове за грешка.
     */
    private fun groupCErrorMessage(code: Int): String? = when (code) {
        101006 -> {
            "Операцията не е възможна: няма бон за дубликат, дубликатът вече е отпечатан, или " +
                "„Дубликат на бон“ (DublReceipts) е изключен на ФУ"
        }
        -112101 -> "Редът е твърде дълъг за cmd 54 (макс. PrintColumns − 2). " +
            "За DP-25X: до 40 знака на ред (42 колони). Проверете модела и ширината на хартията в настройките."
        else -> null
    }
}
