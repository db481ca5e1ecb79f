package com.lanlavo.fiscal.daisy

import java.util.Locale

/**
 * Обработка на статус байтовете от фискален принтер Daisy.
 */
object DaisyStatusErrors {

    /**
     * Индекси на битове (в низа от битове на целия статус), които НЕ се считат за грешка (игнорират се).
     */
    private val nonErrorBitIndices: IntArray = intArrayOf(
        0,
        1,
        4,
        8,
        11,
        12,
        16,
        17,
        18,
        19,
        20,
        22,
        24,
        32,
        33,
        36,
        40,
        41,
        42,
        43,
        44,
        45,
        46
    )

    /**
     * Съобщения за отделни битове, по индекс в низа от битове на статуса.
     * За всеки активен бит, ако индексът не е в `nonErrorBitIndices`, взимаме съобщение от тук.
     */
    private val bitErrors: Map<Int, String> = mapOf(
        3 to "Грешка в печатащото устройство.",
        5 to "Датата или часът не са зададени.",
        6 to "Непозната команда.",
        7 to "Синтактична грешка в данните.",
        9 to "Грешна парола на оператор.",
        10 to "Грешка в режеца.",
        13 to "Нулова RAM памет.",
        14 to "Забранена команда.",
        15 to "Пълни полета в сумите.",
        19 to "Свършваща хартия в журнала.",
        21 to "Няма хартия в журнала.",
        22 to "Свършваща хартия.",
        23 to "Няма хартия.",
        35 to "Пълна фискална памет.",
        36 to "По-малко от 50 свободни записа във ФП.",
        37 to "Грешен запис във фискалната памет.",
        38 to "Проблем с комуникационния терминал.",
        39 to "Грешка при запис във фискалната памет.",
        47 to "Препълнена фискална памет."
    )

    /**
     * Кодове на грешки от четвъртия байт: битове 25..31 от низа, прочетени като двоично число.
     */
    private val byte3Errors: Map<Int, String> = mapOf(
        1 to "Препълнение на операцията.",
        2 to "Некоректна ДДС връзка.",
        3 to "Нямате право на повече продажби.",
        4 to "Нямате право на повече плащания.",
        5 to "Продажба с нулева сума.",
        6 to "Продажба след започнатото плащане.",
        7 to "Нямате право за избраната операция.",
        8 to "ДДС връзката е изключена.",
        9 to "Фактура № не е без ограничение.",
        10 to "Грешна дата или час.",
        11 to "Повече от една десетична точка.",
        14 to "Недопустим символ.",
        19 to "Опит за изход от режим продажба с отворен бон без плащане.",
        21 to "Невалиден идентификатор (оператор/UNP извън допустимия диапазон).",
        25 to "Плащане преди отворен бон.",
        29 to "Празно име на артикул.",
        53 to "Хедърът на устройството не е програмиран.",
        54 to "ДДС групите не са програмирани.",
        55 to "Липсва чип.",
        66 to "Грешна парола.",
        68 to "Не е въведен сертификат.",
        70 to "Устройството не е фискализирано (липсва фискална памет).",
        71 to "Некоректни данни във фискалната памет.",
        72 to "Грешка в запис във фискалната памет.",
        79 to "Дневен отчет за същата дата вече е издаден.",
        80 to "Превишен минимален лимит.",
        81 to "Препълнен дневен финансов отчет.",
        82 to "Над 24 ч от първа бележка без дневен Z отчет.",
        83 to "Препълнен отчет по оператори.",
        84 to "Препълнен отчет по PLU.",
        85 to "Препълнен периодичен отчет.",
        90 to "Необходим е периодичен Z отчет.",
        91 to "Необходим е дневен Z отчет преди операцията (сторно).",
        92 to "Необходим е Z отчет по оператори преди операцията.",
        93 to "Необходим е Z отчет по PLU преди операцията.",
        95 to "Необходим е Z отчет по категории преди операцията.",
        118 to "Операцията е забранена."
    )

    fun describe(status: ByteArray): String? {
        if (status.isEmpty()) return null

        val bits = statusToBits(status)
        val out = ArrayList<String>()

        // 1) Обикновени битове: бит == 1, не е старшият бит на байта и не е в non-error списъка.
        for (i in bits.indices) {
            if (bits[i] != '1') continue
            // Indices divisible by 8 are the most significant bit of each byte. That bit never
            // produces a message, whatever the lists say.
            if (i % 8 == 0) continue
            // An index listed in nonErrorBitIndices is skipped even if bitErrors also has a
            // message for it.
            if (!isErrorBit(i)) continue

            val msg = bitErrors[i]
            if (msg != null) out.add(msg)
        }

        // 2) Код на грешка от четвъртия байт: последните 7 бита (индекси 25..31).
        if (bits.length >= 32) {
            // Indices 25..31 are the low 7 bits of status[3], read as one number. For example,
            // status[3] = 0x42 gives "1000010", which is 66, the wrong password message.
            val byte3Section = bits.substring(25, 32)
            // An all-zero section means no code, so code 0 never reaches the lookup.
            if (byte3Section.contains('1')) {
                val code = Integer.parseInt(byte3Section, 2)
                // A code with no entry still gets a message, which carries the raw number.
                out.add(byte3Errors[code] ?: "Грешка от фискалното устройство (код $code).")
            }
        }

        // Returns null both for an empty array and when no bit or code produced a message. Bit
        // messages come before the byte-3 message.
        if (out.isEmpty()) return null
        // Без повторения.
        return out.distinct().joinToString(" ")
    }

    fun isFiscalized(status: ByteArray): Boolean {
        // Бит с индекс 44 в низа от битове.
        val byteStr = statusToBits(status)
        // Index 44 is mask 0x08 of status[5]. Fewer than 6 bytes counts as not fiscalized.
        if (byteStr.length <= 44) return false
        return byteStr[44] == '1'
    }

    /**
     * Бит с индекс 43 в конкатенирания низ от битове.
     */
    fun hasTaxRates(status: ByteArray): Boolean {
        val byteStr = statusToBits(status)
        // Index 43 is mask 0x10 of status[5]. Fewer than 6 bytes gives false.
        if (byteStr.length <= 43) return false
        return byteStr[43] == '1'
    }

    /**
     * Отворен фискален бон: статус байт #2 => `status[2] & 8`.
     */
    fun isFiscalReceiptOpen(status: ByteArray): Boolean {
        if (status.size <= 2) return false
        // Mask 8 of status[2] is index 20 in the bit string. That index is in nonErrorBitIndices,
        // so it never adds a message in describe.
        val b = status[2].toInt() and 0xFF
        return (b and 8) != 0
    }

    /**
     * This is a linear scan, which is enough for a list of 23 entries.
     */
    private fun isErrorBit(index: Int): Boolean {
        // Ако индексът е в non-error списъка -> не е грешка.
        for (nonError in nonErrorBitIndices) {
            if (nonError == index) return false
        }
        return true
    }

    /**
     * Преобразуваме статус байтовете до низ от битове:
     * за всеки байт -> двоичен запис, допълнен с нули до 8 символа.
     */
    private fun statusToBits(status: ByteArray): String {
        val sb = StringBuilder()
        for (b in status) {
            // The mask stops negative bytes from sign-extending. For example, -128 becomes 0x80,
            // which gives "10000000" rather than 32 ones.
            val ubyteInt = b.toInt() and 0xFF
            val bits = Integer.toBinaryString(ubyteInt)
            // Each byte becomes exactly 8 characters, most significant bit first, so index i is
            // bit (7 - i % 8) of status[i / 8]. For example, 0x05 becomes "101", which is padded
            // to "00000101".
            sb.append(String.format(Locale.US, "%8s", bits).replace(' ', '0'))
        }
        return sb.toString()
    }
}
