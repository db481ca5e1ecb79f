/*
 * Keeps fiscal source receipts in a JSON map inside the app_settings shared preferences, keyed by
 * operation type and document number. Every read and save parses the whole map again, and every
 * save serialises the whole map back. Lookups scan the map values and match on document number
 * with compatible operation types, not only the exact key. ECR receipt records are turned into
 * cache entries, and a UNP is rebuilt when none was recorded.
 */
package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastpos.util.FiscalUnpAllocator

object OfflineFiscalSourceReceiptCache {

    private const val PREF_KEY = "offline_fiscal_source_receipts_json"

    /**
     * A non-positive document number never matches. Otherwise the first compatible entry is
     * returned, so a sale stored under 1002 is found when looking up 16 with the same number.
     */
    fun read(context: Context, operationType: Int, documentNumber: Int): FiscalSourceReceiptDTO? {
        if (documentNumber <= 0) return null
        return readAll(context).values.firstOrNull {
            it.documentNumber == documentNumber &&
                saleOperationTypesCompatible(it.operationType, operationType)
        }
    }

    fun save(context: Context, receipt: FiscalSourceReceiptDTO) {
        // Entries with no document number or a blank UNP are dropped without notice.
        if (receipt.documentNumber <= 0 || receipt.unp.trim().isEmpty()) return
        val all = readAll(context)
        // A second save with the same operation type and document number replaces the earlier
        // entry.
        all[cacheKey(receipt.operationType, receipt.documentNumber)] = receipt
        writeAll(context, all)
    }

    /**
     * Only entries whose base type is a sale type are included, and duplicates across operation
     * types collapse into one number.
     */
    fun cachedSaleDocumentNumbers(context: Context): Set<Int> =
        readAll(context).values
            .filter { isSaleOperationType(baseOperationType(it.operationType)) }
            .map { it.documentNumber }
            .filter { it > 0 }
            .toSet()

    /**
     * Records without a positive receipt id are not cached.
     */
    fun saveFromEcrRecord(context: Context, request: RecordEcrReceiptRequestDTO) {
        if (request.documentNumber <= 0 || request.receiptId <= 0L) return
        save(context, fiscalSourceFromEcrRecord(request))
    }

    fun fiscalSourceFromEcrRecord(request: RecordEcrReceiptRequestDTO): FiscalSourceReceiptDTO {
        // Without a recorded UNP, rebuild it from the ECR id, user code and counter
        val unpDescription = request.unpDescription.trim().ifBlank {
            FiscalUnpAllocator.buildUnp(
                ecrId = request.ecrId,
                userCode = FiscalUnpAllocator.formatUserCode(null, request.userId),
                counter = request.unpCounter,
            )
        }
        // The sale user code is formatted from the user id alone, the same way as the user code
        // used when the UNP is rebuilt.
        return FiscalSourceReceiptDTO(
            operationType = request.operationType,
            documentNumber = request.documentNumber,
            unp = unpDescription,
            receiptId = request.receiptId,
            receiptDate = request.receiptDate,
            ecrId = request.ecrId.trim(),
            total = request.total,
            saleUserCode = FiscalUnpAllocator.formatUserCode(null, request.userId),
        )
    }

    private fun cacheKey(operationType: Int, documentNumber: Int): String =
        "$operationType:$documentNumber"

    /**
     * A missing, blank or unparseable value gives an empty map, never an exception.
     */
    private fun readAll(context: Context): MutableMap<String, FiscalSourceReceiptDTO> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_KEY, null)?.trim().orEmpty()
        if (json.isEmpty()) return mutableMapOf()
        return runCatching {
            val type = object : TypeToken<Map<String, FiscalSourceReceiptDTO>>() {}.type
            Gson().fromJson<Map<String, FiscalSourceReceiptDTO>>(json, type)
                .orEmpty()
                .toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    /**
     * apply() writes asynchronously, so the new value is visible to the next readAll in this
     * process right away.
     */
    private fun writeAll(context: Context, all: MutableMap<String, FiscalSourceReceiptDTO>) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY, Gson().toJson(all))
            .apply()
    }

    /**
     * Types match if they are equal, share a base, or both reduce to sale types. For example, 1016
     * and 102 reduce to 16 and 2, so they match.
     */
    fun saleOperationTypesCompatible(a: Int, b: Int): Boolean {
        if (a == b) return true
        val baseA = baseOperationType(a)
        val baseB = baseOperationType(b)
        if (baseA == baseB) return true
        return isSaleOperationType(baseA) && isSaleOperationType(baseB)
    }

    // Strips the 1000/100 offsets added to an operation type down to its base code
    private fun baseOperationType(op: Int): Int {
        // Worked example: 1102 becomes 102 after one 1000 step, then 2 after one 100 step. Values
        // below 100, including negative ones, are returned unchanged.
        var v = op
        while (v >= 100) {
            v -= if (v >= 1000) 1000 else 100
        }
        return v
    }

    /**
     * Only the base codes 2 and 16 count as sale types.
     */
    private fun isSaleOperationType(op: Int): Boolean =
        op == 2 || op == 16
}
