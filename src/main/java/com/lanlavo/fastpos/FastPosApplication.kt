package com.lanlavo.fastpos

import android.app.Application
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.DiagnosticLogBuffer

class FastPosApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Preferences are prepared before the log buffer starts, so anything the buffer reads at
        // startup already sees them.
        AppUserPreferences.ensureOnAppStart(this)
        DiagnosticLogBuffer.start(this)
    }
}
