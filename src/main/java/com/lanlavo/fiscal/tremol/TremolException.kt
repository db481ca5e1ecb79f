/*
 * Exception carrying the Tremol protocol's user-facing error messages, with an optional cause.
 */
package com.lanlavo.fiscal.tremol

class TremolException(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
