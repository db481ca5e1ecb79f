package com.lanlavo.fiscal.eltrade

/**
 * A fiscal-device failure reported by the Eltrade driver; the cause is kept for diagnosis.
 */
class EltradeException(message: String, cause: Throwable? = null) : Exception(message, cause)
