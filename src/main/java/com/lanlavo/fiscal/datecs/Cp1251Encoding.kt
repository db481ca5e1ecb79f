/*
 * Converts between strings and Windows-1251 bytes with one Charset looked up at first use;
 * characters the page lacks are replaced by the charset's replacement byte when encoding.
 */
package com.lanlavo.fiscal.datecs

import java.nio.charset.Charset

/** Windows-1251, the Cyrillic code page the Datecs, Daisy and Tremol protocols carry text in. */
object Cp1251Encoding {
    private val charset: Charset = Charset.forName("windows-1251")

    fun encode(text: String): ByteArray = text.toByteArray(charset)

    fun decode(bytes: ByteArray): String = String(bytes, charset)
}
