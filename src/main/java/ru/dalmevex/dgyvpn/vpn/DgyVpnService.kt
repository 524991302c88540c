/*
 * Runs the tunnel as a foreground VpnService driven by intents. CONNECT starts one coroutine that
 * walks the candidate locations, fetches each one's provision, and tries its configuration
 * variants until a TUN interface opens and the exit-IP check succeeds; it then keeps publishing
 * traffic rates. DISCONNECT and revocation cancel that coroutine and tear everything down.
 * Progress reaches the UI only through repo.edit into VpnState. close stops the engine and closes
 * the descriptor, while finish also resets VpnState and stops the service.
 */
package ru.dalmevex.dgyvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dalmevex.dgyvpn.DgyApplication
import ru.dalmevex.dgyvpn.R
import ru.dalmevex.dgyvpn.data.ApiException
import ru.dalmevex.dgyvpn.data.ConnectionPolicy
import ru.dalmevex.dgyvpn.data.Server
import ru.dalmevex.dgyvpn.data.Traffic
import ru.dalmevex.dgyvpn.data.VpnState
import ru.dalmevex.dgyvpn.data.VpnStatus
import tunnel.TunnelEngine

class DgyVpnService : VpnService() {
    private val repo get() = (application as DgyApplication).repository
    /**
     * With SupervisorJob, one failed connect job does not cancel the scope for later CONNECT
     * intents.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var tun: ParcelFileDescriptor? = null

    /**
     * A null or unknown action does nothing. START_NOT_STICKY means the system does not restart
     * the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ru.dalmevex.dgyvpn.CONNECT" -> connect(intent.getBooleanExtra("exact", false))
            "ru.dalmevex.dgyvpn.DISCONNECT" -> stop()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() = stop()

    override fun onDestroy() {
        // The tunnel is torn down before the scope is cancelled.
        close()
        scope.cancel()
        super.onDestroy()
    }

    private fun connect(exact: Boolean) {
        startForeground(1, notification())
        // The old job is captured before job is replaced, so the new coroutine can wait for it to
        // finish.
        val previous = job
        job = scope.launch {
            // A new CONNECT (another location chosen) closes the running tunnel first.
            previous?.cancelAndJoin()
            close()
            // A snapshot taken at start; selection changes made later do not alter this attempt.
            val state = repo.state.value
            val selected = state.selected
            // With no selection there are no candidates and the error below is reached at once.
            // exact limits the attempt to the selected location. Otherwise ConnectionPolicy adds
            // fallbacks after it.
            val candidates = when {
                selected == null -> emptyList()
                exact -> listOf(selected)
                else -> ConnectionPolicy.candidates(selected, state.servers, state.latencies)
            }
            // Only the last failure is reported.
            var failure: Exception? = null
            for ((index, server) in candidates.withIndex()) {
                // For example, the second of three candidates shows "(2 из 3)" on the VPN tab.
                repo.edit {
                    copy(vpn = VpnState(VpnStatus.CONNECTING, server.id, "${server.label} (${index + 1} из ${candidates.size})"))
                }
                try {
                    val provision = repo.api.provision(repo.token(), server.id)
                    // For a white_list location this gives several variants, otherwise one
                    // configuration.
                    for (variant in ConnectionPolicy.configurations(server, provision)) {
                        try {
                            // watch loops until cancelled, so the first variant that opens ends
                            // every remaining attempt.
                            return@launch watch(server, open(variant))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Clears a half-opened TUN or engine before the next variant.
                            close()
                            failure = e
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failure = e
                }
            }
            // Every candidate failed: state goes back to OFF and the service stops before the
            // error is shown.
            finish()
            val e = failure
            // The config rules explain themselves in Russian; other failures get one message.
            if (e is ApiException) repo.handleError(e)
            else repo.error((e as? IllegalArgumentException)?.message ?: "Не удалось подключиться. Выберите другую локацию или повторите позже")
        }
    }

    /** Establishes the TUN interface and starts the engine; returns the exit IP seen through the tunnel. */
    private suspend fun open(config: String): String {
        // establish returns null without VPN permission. The IOException then counts as this
        // variant's failure.
        val fd = Builder().setSession("DGY VPN")
            .addAddress(InetAddress.getByAddress(byteArrayOf(10, 8, 0, 2)), 32)
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            .establish() ?: throw IOException("Система не создала VPN-интерфейс")
        tun = fd
        // Binding port 0 on loopback lets the system pick a free port. The socket is then closed
        // so the engine can listen on that port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Fresh random credentials are made on each open and handed both to the engine's local
        // HTTP inbound and to the exit-IP request.
        val user = UUID.randomUUID().toString()
        val password = UUID.randomUUID().toString()
        TunnelEngine.start(XrayConfig.prepare(config, port, user, password), fd.fd)
        // The tunnel counts as up only once this request through it succeeds. A failure throws and
        // moves on to the next variant.
        return repo.api.exitIp(port, user, password).ip
    }

    /** Connected: reads the engine's counters every second until the tunnel is closed. */
    private suspend fun watch(server: Server, ip: String) {
        repo.edit { copy(vpn = VpnState(VpnStatus.CONNECTED, server.id, since = System.currentTimeMillis(), exitIp = ip)) }
        // The engine's counters are cumulative. For example, rx 10240 then 12288 one tick later
        // gives 2048.0 B/s.
        var before = Traffic.parse(TunnelEngine.stats())
        while (true) {
            delay(1000)
            val now = Traffic.parse(TunnelEngine.stats())
            repo.edit { copy(vpn = vpn.copy(rxBps = (now.rx - before.rx).toDouble(), txBps = (now.tx - before.tx).toDouble())) }
            before = now
        }
    }

    private fun stop() {
        // Does not wait for the job; finish resets the state at once.
        job?.cancel()
        job = null
        finish()
    }

    private fun finish() {
        close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        repo.edit { copy(vpn = VpnState()) }
        stopSelf()
    }

    private fun close() {
        TunnelEngine.stop()
        // tun is nulled after closing, so repeated close calls are harmless.
        tun?.close()
        tun = null
    }

    private fun notification(): Notification {
        // The channel is created on every call, before the notification that uses it is built.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_vpn_status)
            .setContentTitle("DGY VPN").setContentText("VPN-соединение активно").setOngoing(true).build()
    }
}
