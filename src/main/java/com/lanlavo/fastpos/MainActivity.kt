package com.lanlavo.fastpos

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.ui.theme.FastPosTheme
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.AppThemeMode
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.CameraHardwareButtonBridge
import com.lanlavo.fastpos.util.RequestStartupRuntimePermissions

class MainActivity : ComponentActivity() {
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is set before super.onCreate so the window is first laid out in landscape.
        @Suppress("SourceLockedOrientationActivity")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        super.onCreate(savedInstanceState)
        // RetrofitClient is initialised before the network callback is registered, because that
        // callback can trigger a refresh straight away.
        RetrofitClient.init(this)
        registerNetworkSyncCallback()
        enableEdgeToEdge()
        setContent {
            RequestStartupRuntimePermissions()
            val appPrefs = remember { AppUserPreferences.prefs(this@MainActivity) }
            var themeMode by remember { mutableStateOf(AppThemeMode.fromPrefs(appPrefs)) }
            // Keyed on the activity so the same callback is kept across recompositions; it updates
            // state and persists the mode together.
            val onThemeModeChange = remember(this@MainActivity) {
                { mode: AppThemeMode ->
                    themeMode = mode
                    AppUserPreferences.putString(this@MainActivity, "app_theme_mode", mode.prefValue)
                }
            }
            FastPosTheme(themeMode = themeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    FastPosRoot(
                        activity = this@MainActivity,
                        onThemeModeChange = onThemeModeChange,
                    )
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Offline nomenclature is saved on every stop, since the process may be killed without
        // onDestroy running.
        ViewModelProvider(this@MainActivity)[OrdersViewModel::class.java]
            .persistOfflineNomenclatureToPreferences(applicationContext)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Hardware camera keys are consumed here first; all other keys go on to normal dispatch.
        if (CameraHardwareButtonBridge.handleKeyEvent(this, event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is unregistered and cleared so a second destroy does nothing and the
        // callback does not keep the activity alive.
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    private fun registerNetworkSyncCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = cm.getNetworkCapabilities(network) ?: return
                // Networks without internet capability are ignored, so no refresh is attempted
                // over them.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
                // The refresh only runs when the view model is idle, so quick network changes do
                // not pile up syncs.
                ViewModelProvider(this@MainActivity)[OrdersViewModel::class.java]
                    .requestSilentMasterRefreshIfIdle(this@MainActivity)
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        networkCallback = cb
    }
}
