/*
 * Builds and validates UNP identifiers shaped as an 8-character device part, a 4-character user
 * code and a 7-digit counter. The counter comes from the server or, when the server is
 * unreachable, from FiscalUnpLocalStore. allocate normalizes the device id and user code and
 * rebuilds the UNP locally in both cases. The stored counter is not advanced at allocation time:
 * that write sits in the lambda handed to FiscalUnpAllocation. refreshFromServer can pull the
 * server's next counter into the local store beforehand without ever lowering it.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.model.FiscalAllocateUnpResponseDTO
import com.lanlavo.fastpos.data.model.UserDTO
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import java.io.IOException
import java.util.Locale

object FiscalUnpAllocator {
    /**
     * Anchored at both ends, so the whole string must match: alphanumerics in the first two parts
     * and digits only in the last.
     */
    private val UNP_PATTERN = Regex("^[0-9A-Za-z]{8}-[0-9A-Za-z]{4}-[0-9]{7}$")

    fun normalizeFmPart(ecrId: String): String {
        // Example: " ab-12 345" becomes "AB12345", which has seven characters and is padded to
        // "0AB12345"; a longer serial keeps only its last eight characters.
        val cleaned = ecrId.trim().filter { it.isLetterOrDigit() }.uppercase(Locale.US)
        require(cleaned.isNotEmpty()) { "Липсва сериен № на фискалното устройство." }
        return if (cleaned.length >= 8) {
            cleaned.takeLast(8)
        } else {
            cleaned.padStart(8, '0')
        }
    }

    /**
     * Example: a null code with userId 7 gives "0007", and "ab12345" keeps its last four, "2345";
     * a userId of zero or below becomes "1", so the code is "0001".
     */
    fun formatUserCode(rawCode: String?, userId: Int): String {
        var code = rawCode?.trim()?.filter { it.isLetterOrDigit() }.orEmpty()
        if (code.isEmpty()) {
            code = userId.coerceAtLeast(1).toString()
        }
        if (code.length > 4) {
            code = code.takeLast(4)
        }
        if (code.all { it.isDigit() }) {
            return code.padStart(4, '0')
        }
        return code.uppercase(Locale.US).padStart(4, '0')
    }

    fun buildUnp(ecrId: String, userCode: String, counter: Long): String {
        // The counter is clamped to 1..9,999,999 so it always fits seven digits: 0 becomes
        // "0000001". Already-normalized parts pass through both helpers unchanged, and an empty
        // user code here turns into "0001".
        val unp = "${normalizeFmPart(ecrId)}-${formatUserCode(userCode, 0)}-${counter.coerceIn(1L, 9_999_999L).toString().padStart(7, '0')}"
        require(unp.length == 21 && UNP_PATTERN.matches(unp)) {
            "Невалиден УНП формат: $unp (очаквано XXXXXXXX-XXXX-XXXXXXX)."
        }
        return unp
    }

    fun validateUnp(unp: String) {
        val normalized = unp.trim()
        // Trims before checking and throws IllegalArgumentException when the string does not
        // match; it returns nothing.
        require(normalized.length == 21 && UNP_PATTERN.matches(normalized)) {
            "Невалиден идентификатор УНП: $normalized"
        }
    }

    fun resolveUserCode(context: Context, userId: Int): String {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val gson = Gson()
        val type = object : TypeToken<List<UserDTO>>() {}.type
        // A missing key parses "[]", and malformed JSON or a null result yields an empty list, so
        // the code falls back to the userId.
        val allUsers = runCatching {
            gson.fromJson<List<UserDTO>>(prefs.getString("offline_users_json", "[]"), type)
        }.getOrNull().orEmpty()
        val user = allUsers.firstOrNull { it.id == userId }
        return formatUserCode(user?.code, userId)
    }

    suspend fun refreshFromServer(
        context: Context,
        api: MicroinvestApiService,
        userId: Int,
        ecrId: String
    ) {
        // Invalid input returns quietly, and runCatching swallows network and parse errors, so the
        // caller is never told whether the refresh happened.
        if (userId <= 0 || ecrId.isBlank()) return
        val fm = normalizeFmPart(ecrId)
        runCatching {
            val response = api.getFiscalUnpCounter(userId, fm)
            if (response.isSuccessful) {
                val body = response.body() ?: return
                FiscalUnpLocalStore.adoptServerNextCounter(context, fm, userId, body.nextCounter)
            }
        }
    }

    private fun normalizeResponse(
        ecrIdFromDevice: String,
        userId: Int,
        unpCounter: Long,
        userCodeRaw: String?,
    ): FiscalAllocateUnpResponseDTO {
        val fm = normalizeFmPart(ecrIdFromDevice)
        val userCode = formatUserCode(userCodeRaw, userId)
        val unp = buildUnp(fm, userCode, unpCounter)
        // The same UNP string fills two constructor positions.
        return FiscalAllocateUnpResponseDTO(
            unp,
            unpCounter,
            unp,
            fm,
            userCode,
        )
    }

    @Throws(IOException::class)
    suspend fun allocate(
        context: Context,
        api: MicroinvestApiService,
        userId: Int,
        ecrId: String,
        managerReachable: Boolean,
    ): FiscalUnpAllocation {
        // A blank ecrId throws here, before the userId check.
        val fm = normalizeFmPart(ecrId)
        require(userId > 0) { "Липсва user_id за УНП." }

        if (!managerReachable) {
            val userCode = resolveUserCode(context, userId)
            // Offline, the next counter is used as is; a key that was never written yields 1.
            val counter = FiscalUnpLocalStore.readNextCounter(context, fm, userId)
            val response = normalizeResponse(fm, userId, counter, userCode)
            return FiscalUnpAllocation(response) {
                FiscalUnpLocalStore.writeNextCounter(context, fm, userId, counter + 1L)
            }
        }

        // Network exceptions from this call propagate to the caller; only HTTP failures are
        // wrapped below.
        val response = api.allocateFiscalUnp(userId, fm)
        if (!response.isSuccessful || response.body() == null) {
            // At most 200 characters of the error body go into the message.
            val error = response.errorBody()?.string().orEmpty().take(200)
            throw IllegalStateException("УНП от Manager: HTTP ${response.code()} $error")
        }
        val body = response.body()!!
        // The UNP is rebuilt locally from the server's counter and user code, so a malformed
        // server user code is padded or cut to four characters.
        val normalized = normalizeResponse(fm, userId, body.unpCounter, body.userCode)
        return FiscalUnpAllocation(normalized) {
            // The next local counter follows the server value unless the local one is already
            // ahead, so a later offline sale continues from the higher of the two.
            FiscalUnpLocalStore.adoptServerNextCounter(context, fm, userId, normalized.unpCounter + 1L)
        }
    }
}
