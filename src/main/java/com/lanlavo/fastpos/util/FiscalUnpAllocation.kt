package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.FiscalAllocateUnpResponseDTO

/**
 * Заделен УНП. [commit] извиква подадения onCommit.
 */
data class FiscalUnpAllocation(
    val response: FiscalAllocateUnpResponseDTO,
    private val onCommit: () -> Unit,
) {
    /**
     * Invokes the callback on every call, with no guard against running it twice.
     */
    fun commit() = onCommit()
}
