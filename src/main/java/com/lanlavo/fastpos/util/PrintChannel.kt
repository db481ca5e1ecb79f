package com.lanlavo.fastpos.util

/**
 * Çap kanalı: termal printer və ya fiskal aparat.
 */
enum class PrintChannel { THERMAL, FISCAL }
