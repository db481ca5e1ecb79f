/*
 * Wraps a list of account numbers under the "acct_numbers" JSON key.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class SaleAcctsWithFiscalBonDTO(
    @SerializedName("acct_numbers") val acctNumbers: List<Int> = emptyList()
)
