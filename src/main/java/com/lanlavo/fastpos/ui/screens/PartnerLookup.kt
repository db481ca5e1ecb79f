/*
 * Looks up a partner through the API using the trimmed query, then reports the result once through
 * done with a success flag, a user-facing message, and any matched company.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastpos.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastpos.data.network.MicroinvestApiService

internal suspend fun fetchPartnerLookup(
    query: String,
    api: MicroinvestApiService,
    done: (ok: Boolean, message: String, matchedCompany: PartnerLookupInfoDTO?) -> Unit
) {
            val q = query.trim()
            // Blank or whitespace-only input is rejected before any network call is made.
            if (q.isBlank()) {
                done(false, "Въведете Bulstat, ДДС номер или име.", null)
                return
            }

            try {
                val r = api.lookupPartner(PartnerLookupRequestDTO(q = q))
                val body = r.body()

                if (!r.isSuccessful || body == null) {
                    // An unsuccessful response or an empty body reports the HTTP status code in
                    // the message, for example 404.
                    done(false, "Грешка ${r.code()} при справка.", null)
                    return
                }

                // Success requires ok, found and a non-null lookup together. The lookup is still
                // passed to done on failure.
                val ok = body.ok && body.found && body.lookup != null
                val msg = if (ok) {
                    "Намерен е клиент."
                } else {
                    body.message.ifBlank { "Клиентът не е намерен." }
                }

                done(ok, msg, body.lookup)
            } catch (e: Exception) {
                // Exceptions are caught so that done is still called, falling back to a fixed text
                // when the exception has no message.
                done(false, e.message ?: "Грешка при връзка.", null)
            }
}
