/*
 * A checked-style exception holding a message and an optional cause, both passed unchanged to
 * Exception.
 */
package com.lanlavo.fiscal.daisy

class DaisyFiscalException(message: String, cause: Throwable? = null) : Exception(message, cause)
