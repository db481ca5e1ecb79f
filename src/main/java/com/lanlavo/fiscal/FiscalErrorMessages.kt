/*
 * Turns exceptions from fiscal devices into Bulgarian text for the user. userMessage first
 * searches the whole cause chain for Z-report error codes. It then walks at most six causes,
 * turning connection failures into a network hint and skipping empty messages and low-level socket
 * read messages. It returns the first message that remains, or a generic fallback.
 */
package com.lanlavo.fiscal

object FiscalErrorMessages {

    /**
     * These are device codes that mean a Z report is required when a message in the chain contains
     * "код N".
     */
    private val zReportErrorCodes = setOf(82, 90, 91, 92, 93, 95)

    fun userMessage(error: Throwable?): String {
        if (error == null) return "Неизвестна грешка."
        if (requiresZReportBeforeRetry(error)) {
            return zReportRequiredMessage()
        }
        // The cap of six stops the walk on long cause chains.
        val chain = generateSequence(error) { it.cause }.take(6).toList()
        for (t in chain) {
            val raw = t.message?.trim().orEmpty()
            if (raw.isEmpty()) continue
            val wrapped = connectionFailureMessage(raw)
            if (wrapped != null) return wrapped
            if (isLowLevelTransportNoise(raw)) continue
            return raw
        }
        return "Грешка при комуникация с фискалното устройство."
    }

    private fun connectionFailureMessage(message: String): String? {
        val lower = message.lowercase()
        val isConnectFailure = lower.contains("failed to connect") ||
            lower.contains("connection refused") ||
            lower.contains("connect timed out") ||
            (lower.contains("timeout") && lower.contains("connect"))
        if (!isConnectFailure) return null
        // Reads a dotted run of digits as the host and the next 4–5 digit number as the port, so
        // "to /A.B.C.D (port 4999)" gives A.B.C.D:4999.
        val hostPort = Regex("""([\d.]+)[^\d]*(\d{4,5})""").find(message)?.let { m ->
            "${m.groupValues[1]}:${m.groupValues[2]}"
        } ?: "фискалното устройство"
        return "Няма връзка с $hostPort. Проверете IP адреса, LAN кабела/Wi\u2011Fi и порта " +
            "(Datecs: 3999/4999; Eltrade/Tremol: 8000/9100). " +
            "Уверете се, че телефонът и ФУ са в една мрежа."
    }

    private fun isLowLevelTransportNoise(message: String): Boolean {
        return message.contains("read failed", ignoreCase = true) ||
            message.contains("read ret: -1", ignoreCase = true) ||
            message.contains("socket might closed", ignoreCase = true)
    }

    fun requiresZReportBeforeRetry(error: Throwable?): Boolean {
        if (error == null) return false
        // Unlike userMessage, this scans the entire cause chain with no depth limit.
        val chain = generateSequence(error) { it.cause }
        return chain.any { t ->
            val message = t.message ?: ""
            zReportErrorCodes.any { code ->
                message.contains("код $code", ignoreCase = true) ||
                    message.contains("(код $code)", ignoreCase = true)
            }
        }
    }

    fun zReportRequiredMessage(): String {
        return "Фискалното устройство изисква дневен Z отчет преди сторно " +
            "(код 91). Това се случва, ако оригиналната продажба е от предишен ден " +
            "или от дълго време не е издаван Z отчет. Издайте Z отчет и повторете печата."
    }
}
