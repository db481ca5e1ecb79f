/*
 * Builds one GPS tag from the newest last-known fix and appends it to a single note or to every
 * row's note. The input comes back unchanged when tagging is off, permission is missing or no fix
 * exists. currentTag decides whether there is a tag at all; appendTag only joins the text.
 */
package com.lanlavo.fastpos.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import java.util.Locale

/**
 * Adds the device's last known position to an operation's note when the user has switched GPS
 * tagging on ([OperationGpsTagPreferences]) and location permission is held.
 */
object OperationGpsTagHelper {

    /**
     * Either fine or coarse location permission is enough.
     */
    fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    suspend fun enrichNote(context: Context, note: String?): String? {
        val tag = currentTag(context) ?: return note
        return appendTag(note, tag)
    }

    suspend fun enrichOperationRows(context: Context, rows: List<CreateOperationDTO>): List<CreateOperationDTO> {
        val tag = currentTag(context) ?: return rows
        // One tag is computed up front and shared by all rows, so a whole batch carries the same
        // position.
        return rows.map { it.copy(note = appendTag(it.note, tag)) }
    }

    private fun appendTag(note: String?, tag: String): String {
        // Example: note " paid " with tag "[GPS 1.500000,2.250000]" gives "paid [GPS
        // 1.500000,2.250000]"; a null or blank note gives the tag alone.
        val base = note?.trim().orEmpty()
        return if (base.isEmpty()) tag else "$base $tag"
    }

    private fun currentTag(context: Context): String? {
        if (!OperationGpsTagPreferences.isEnabled(context) || !hasLocationPermission(context)) return null
        val loc = lastKnownLocation(context) ?: return null
        // Locale.US keeps a dot as the decimal mark, so the comma between latitude and longitude
        // stays unambiguous. Each coordinate has six decimals.
        return String.format(Locale.US, "[GPS %.6f,%.6f]", loc.latitude, loc.longitude)
    }

    // The newest fix of any provider; no fix means no tag rather than a wait for one.
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return runCatching {
            // Only enabled providers are asked. Any exception from the location service yields
            // null, which means no tag.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull()
    }
}
