/*
 * Decoded device reply: status bytes or text, the other left empty.
 */
package com.lanlavo.fiscal.tremol

data class TremolResponse(
  val status: ByteArray,
  val dataText: String,
)
