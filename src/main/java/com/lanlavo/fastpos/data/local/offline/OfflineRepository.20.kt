package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.util.OperationDocumentTotals
import java.util.Locale
import kotlin.math.abs

class OfflineRepository private constructor(
    private val context: Context,
    internal val dao: OfflineDao,
    private val gson: Gson
) {
    companion object {
        @Volatile private var instance: OfflineRepository? = null
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────────

    private fun formatUserRealTime(epochMs: Long): String {
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        return java.time.Instant.ofEpochMilli(epochMs)
            .atZone(java.time.ZoneId.systemDefault())
            .toLocalDateTime()
            .format(fmt)
    }

    /**
     * Non-positive ids are never looked up, and a missing or 0% rate comes back as null.
     */
    private fun vatRateForGoodId(goodId: Int): Double? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatRatePercent
            ?.takeIf { it > 0.0 }
    }

    private fun measureForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.measure
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun vatGroupForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatGroup
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun CreateOperationDTO.toOperationDto(
        documentNumber: Int,
        lineId: Int,
        partnerName: String?,
        objectName: String?,
        recordedAtEpochMs: Long? = null
    ) = OperationDTO(
        id = lineId,
        operationType = operationType,
        documentNumber = documentNumber,
        date = date,
        partnerId = partnerId,
        partnerName = partnerName,
        objectId = objectId,
        objectName = objectName,
        userId = userId,
        goodId = goodId,
        goodName = goodName,
        goodCatalog1 = goodCatalog1,
        measure = measureForGoodId(goodId),
        qtty = qtty,
        priceIn = priceIn,
        priceOut = priceOut,
        lot = lot,
        lotId = lotId,
        expiryDate = lotEndDate,
        productionDate = lotProductionDate,
        storeLocation = storageLocation,
        discount = discount,
        note = note,
        userRealTime = resolveOperationUserRealTime(recordedAtEpochMs),
        vatPercent = vatRateForGoodId(goodId),
        vatGroup = vatGroupForGoodId(goodId)
    )

    /**
     * Fallback order is a non-blank userRealTime, then the recorded time in the device zone, then
     * date with 'T' turned into a space and cut to 19 characters (yyyy-MM-dd HH:mm:ss).
     */
    private fun CreateOperationDTO.resolveOperationUserRealTime(recordedAtEpochMs: Long?): String {
        userRealTime
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        // A zero or negative epoch counts as absent.
        if (recordedAtEpochMs != null && recordedAtEpochMs > 0L) {
            return formatUserRealTime(recordedAtEpochMs)
        }
        return date.replace('T', ' ').take(19)
    }

    /**
     * All whitespace is removed and the text is uppercased, so " bg 12 34 " becomes "BG1234". Null
     * gives "".
     */
    private fun normalizePartnerMatchField(raw: String?): String {
        return raw?.trim()
            ?.replace(Regex("\\s+"), "")
            ?.uppercase(Locale.ROOT)
            ?: ""
    }

    private fun partnerMatchesCreateRequest(partner: PartnerDTO, request: CreatePartnerRequestDTO): Boolean {
        if (partner.deleted) return false
        val name = request.company.trim()
        // A match is the same trimmed name ignoring case, or an equal normalized Bulstat, or an
        // equal normalized tax number. A blank value on either side never matches, and deleted
        // partners never match.
        if (name.isNotEmpty() && partner.company.trim().equals(name, ignoreCase = true)) {
            return true
        }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty()) {
            val cachedBulstat = normalizePartnerMatchField(partner.bulstat)
            if (cachedBulstat.isNotEmpty() && cachedBulstat == requestBulstat) {
                return true
            }
        }
        val requestTaxNo = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNo.isNotEmpty()) {
            val cachedTaxNo = normalizePartnerMatchField(partner.taxNo)
            if (cachedTaxNo.isNotEmpty() && cachedTaxNo == requestTaxNo) {
                return true
            }
        }
        return false
    }

    private suspend fun findDuplicateCachedPartner(request: CreatePartnerRequestDTO): PartnerDTO? {
        OfflineMasterDataCache.readPartners(context)
            .firstOrNull { partnerMatchesCreateRequest(it, request) }
            ?.let { return it }

        // Partners still in the outbox and not yet SENT are also checked, so the same partner
        // entered twice offline is caught before the first one syncs.
        val pendingEntities = dao.outboxByKinds(listOf("PARTNER"))
            .filter { it.status != "SENT" }
        for (entity in pendingEntities) {
            val payload = gson.fromJson(entity.payloadJson, OfflinePartnerOutboxPayload::class.java)
                ?: continue
            if (!partnerRequestsDuplicate(payload.request, request)) continue
            // The cached copy under the local id wins. Otherwise a partner is built from the
            // queued request, with code "L" plus the negated id, so id -7 gives "L7".
            OfflineMasterDataCache.readPartners(context)
                .firstOrNull { it.id == payload.localPartnerId }
                ?.let { return it }
            return PartnerDTO(
                id = payload.localPartnerId,
                company = payload.request.company.trim(),
                city = payload.request.city?.trim()?.takeIf { it.isNotEmpty() },
                phone = payload.request.phone?.trim()?.takeIf { it.isNotEmpty() },
                groupId = payload.request.groupId.takeIf { gid -> gid > 0 },
                code = "L${-payload.localPartnerId}",
                bulstat = payload.request.bulstat?.trim()?.takeIf { it.isNotEmpty() },
                taxNo = payload.request.taxNo?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
        return null
    }

    private fun partnerRequestsDuplicate(
        left: CreatePartnerRequestDTO,
        right: CreatePartnerRequestDTO
    ): Boolean {
        // The left request is wrapped as a throwaway PartnerDTO so two requests are compared by
        // the same rules as a cached partner.
        return partnerMatchesCreateRequest(
            partner = PartnerDTO(
                id = 0,
                company = left.company.trim(),
                city = left.city?.trim()?.takeIf { it.isNotEmpty() },
                phone = left.phone?.trim()?.takeIf { it.isNotEmpty() },
                groupId = left.groupId.takeIf { it > 0 },
                code = null,
                bulstat = left.bulstat?.trim()?.takeIf { it.isNotEmpty() },
                taxNo = left.taxNo?.trim()?.takeIf { it.isNotEmpty() }
            ),
            request = right
        )
    }

    private fun formatDuplicatePartnerMessage(
        existing: PartnerDTO,
        request: CreatePartnerRequestDTO
    ): String {
        // Bulstat is checked before tax number, as in the match. The name falls back to the code,
        // then to a dash.
        val name = existing.company.trim().ifBlank { existing.code.orEmpty().ifBlank { "—" } }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty() &&
            normalizePartnerMatchField(existing.bulstat) == requestBulstat
        ) {
            return "Вече има клиент с Булстат $requestBulstat: $name."
        }
        val requestTaxNo = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNo.isNotEmpty() &&
            normalizePartnerMatchField(existing.taxNo) == requestTaxNo
        ) {
            return "Вече има клиент с ДДС № $requestTaxNo: $name."
        }
        return "Вече има клиент с име: $name."
    }

    private fun documentTotalFromRows(rows: List<CreateOperationDTO>): Double {
        // Prices count as VAT-included when the setting was never saved.
        val vatIncluded = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("vat_included", true)
        val vatRateByGoodId = OfflineMasterDataCache.readItems(context)
            .associateBy { it.id }
            .mapValues { (_, dto) -> dto.vatRatePercent?.coerceIn(0.0, 100.0) ?: 0.0 }
        return OperationDocumentTotals.totalFromSubmitRows(
            rows,
            vatIncluded,
            vatRateByGoodId = { goodId -> vatRateByGoodId[goodId] ?: 0.0 }
        )
    }

    fun applyLocalStockAfterOperation(rows: List<CreateOperationDTO>) {
        if (rows.isEmpty()) return

        // Only the first row's operationType and objectId are read, so every row is treated as
        // part of one document at one object. Types not listed map to 0 and leave stock untouched.
        val sign = when (rows.first().operationType) {
            1 -> 1
            2 -> -1
            16 -> -1
            42 -> 1
            34 -> 1
            27 -> 1
            else -> 0
        }
        if (sign == 0) return

        val map = OfflineMasterDataCache.readStoreMap(context).toMutableMap()
        val objectId = rows.first().objectId
        for (row in rows) {
            // Rows without a positive goodId, or with a quantity within 1e-9 of zero, are skipped.
            if (row.goodId <= 0 || abs(row.qtty) <= 1e-9) continue
            // The row's own sign is ignored and direction comes only from the operation type, so
            // qtty -3 under a sign of -1 still subtracts 3. Stock is clamped at zero: 2 on hand
            // minus 5 leaves 0, not -3.
            val next = (map[row.goodId] ?: 0.0) + (sign * abs(row.qtty))
            map[row.goodId] = next.coerceAtLeast(0.0)
        }
        OfflineMasterDataCache.writeStoreMap(context, map)
        adjustLocalStoreLotsAfterOperation(rows, sign, objectId)
        // Purchases also update the cached item prices.
        if (rows.first().operationType == 1 || rows.first().operationType == 42) {
            updateLocalItemPricesAfterPurchase(rows)
        }
    }

}
