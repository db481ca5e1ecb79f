package com.lanlavo.fastpos

import android.app.Application
import androidx.work.Configuration
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.DiagnosticLogBuffer

class FastPosApplication : Application(), Configuration.Provider {
    // The manifest has no androidx.startup provider: WorkManager starts on its first use, from here.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Preferences are prepared before the log buffer starts, so anything the buffer reads at
        // startup already sees them.
        AppUserPreferences.ensureOnAppStart(this)
        DiagnosticLogBuffer.start(this)
    }
}
