/*
 * Exception with a message and an optional cause, for Datecs fiscal errors.
 */
package com.lanlavo.fiscal.datecs

class DatecsFiscalException(message: String, cause: Throwable? = null) : Exception(message, cause)
