/*
 * Remembers one destination warehouse and one partner for transfer requests in the app's user
 * preferences, each stored as an id plus a trimmed name. Readers take a SharedPreferences instance
 * so a caller can fetch it once through prefs. Writers take a Context and save with apply, which
 * writes asynchronously. Ids default to -1 and count as configured only when above zero.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO

/** Запомнени склад и контрагент за трансферна заявка. */
object TransferRequestPreferences {
    const val PREF_DEST_OBJECT_ID = "transfer_request_dest_object_id"
    const val PREF_DEST_OBJECT_NAME = "transfer_request_dest_object_name"
    const val PREF_PARTNER_ID = "transfer_request_partner_id"
    const val PREF_PARTNER_NAME = "transfer_request_partner_name"

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    fun destObjectId(prefs: SharedPreferences): Int = prefs.getInt(PREF_DEST_OBJECT_ID, -1)

    /**
     * A missing or null value reads as an empty string.
     */
    fun destObjectName(prefs: SharedPreferences): String =
        (prefs.getString(PREF_DEST_OBJECT_NAME, "") ?: "").trim()

    fun isDestConfigured(prefs: SharedPreferences): Boolean = destObjectId(prefs) > 0

    /**
     * Id and name are written in one edit, so the pair is saved together. The name is trimmed both
     * here and on read.
     */
    fun setDestination(context: Context, location: LocationDTO) {
        prefs(context).edit()
            .putInt(PREF_DEST_OBJECT_ID, location.id)
            .putString(PREF_DEST_OBJECT_NAME, location.name.trim())
            .apply()
    }

    /**
     * Removes both keys together, so afterwards the id reads as -1 and the name as empty.
     */
    fun clearDestination(context: Context) {
        prefs(context).edit()
            .remove(PREF_DEST_OBJECT_ID)
            .remove(PREF_DEST_OBJECT_NAME)
            .apply()
    }

    fun partnerId(prefs: SharedPreferences): Int = prefs.getInt(PREF_PARTNER_ID, -1)

    fun partnerName(prefs: SharedPreferences): String =
        (prefs.getString(PREF_PARTNER_NAME, "") ?: "").trim()

    fun isPartnerConfigured(prefs: SharedPreferences): Boolean = partnerId(prefs) > 0

    fun setPartner(context: Context, partner: PartnerDTO) {
        prefs(context).edit()
            .putInt(PREF_PARTNER_ID, partner.id)
            .putString(PREF_PARTNER_NAME, partner.company.trim())
            .apply()
    }

    fun clearPartner(context: Context) {
        prefs(context).edit()
            .remove(PREF_PARTNER_ID)
            .remove(PREF_PARTNER_NAME)
            .apply()
    }
}
