/*
 * Hosts the Compose UI and runs the connect flow against the repository held by the application.
 * Connecting first checks access in the repository, then gets the system's VPN consent; with
 * consent the repository starts the VPN, without it an error is reported.
 */
package ru.dalmevex.dgyvpn

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dalmevex.dgyvpn.data.AppRepository
import ru.dalmevex.dgyvpn.ui.DgyApp

class MainActivity : ComponentActivity() {
    private var checkingAccess = false

    /**
     * Registered as a field so it exists before the activity starts; any result other than
     * RESULT_OK counts as refusal.
     */
    private val vpnPermission: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            repo.startVpn()
        } else {
            repo.error("Для подключения разрешите DGY VPN создавать VPN-соединение")
        }
    }

    /**
     * The grant result is ignored.
     */
    private val notifications: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val repo: AppRepository
        get() = (application as DgyApplication).repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DgyApp(repo, ::connect)
        }
    }

    override fun onResume() {
        super.onResume()
        repo.refresh()
    }

    fun connect() {
        // Drops taps while an access check is still running.
        if (checkingAccess) return
        checkingAccess = true
        lifecycleScope.launch {
            try {
                if (repo.refreshAccessForConnection()) {
                    requestVpnPermission()
                }
            } finally {
                checkingAccess = false
            }
        }
    }

    private fun requestVpnPermission() {
        // Returns null when consent was already given, so the VPN starts without a dialog.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermission.launch(intent)
        } else {
            repo.startVpn()
        }
        // Notification permission is requested only on API 33+ and only on the path where no
        // consent dialog was shown.
        if (intent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
