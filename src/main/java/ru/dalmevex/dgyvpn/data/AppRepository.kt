/*
 * Keeps the app's account, subscription, server and VPN state in one StateFlow and updates it from
 * API calls, secure storage, preferences and the VPN service. The mutable flow is changed only
 * through edit, which applies copy-based transforms atomically. Background work runs on one
 * supervisor scope on the main dispatcher, and account reloads are serialized by a mutex. Async
 * results are compared against a generation counter that logout bumps, so responses that arrive
 * after a sign-out are dropped. Failures go through handleError, where a 401 signs out and a 402
 * opens the paywall.
 */
package ru.dalmevex.dgyvpn.data

import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dalmevex.dgyvpn.vpn.DgyVpnService

class AppRepository(private val context: Context) {
    val api = ApiClient()
    val secure = SecureStore(context)
    private val prefs = context.getSharedPreferences("dgy.ui", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Main.immediate
     * starts work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val accountMutex = Mutex()

    // Bumped on logout so that results of requests started before it are ignored.
    internal val generation = AtomicLong(0)

    /**
     * The selected server is restored from preferences and is null until saveSelection has stored
     * one.
     */
    private val mutable = MutableStateFlow(
        AppState(selectedId = prefs.getString("server", null))
    )
    val state: StateFlow<AppState> = mutable.asStateFlow()

    /**
     * The block gets the current state as both receiver and argument; update may retry it when
     * another update races, so it should only build a new state.
     */
    fun edit(block: AppState.(AppState) -> AppState) {
        mutable.update { it.block(it) }
    }

    fun error(message: String?) {
        edit { copy(error = message) }
    }

    fun paywall(show: Boolean) {
        edit { copy(paywall = show) }
    }

    /**
     * A missing token surfaces as a 401 ApiException, which handleError turns into a logout.
     */
    fun token(): String =
        secure.get("token") ?: throw ApiException(
            401,
            "Войдите в профиль"
        )

    /**
     * init comes after scope and mutable so both exist if bootstrap starts running immediately.
     */
    init {
        scope.launch {
            bootstrap()
        }
    }

    /**
     * reload catches its own non-cancellation failures, so this catch is reached when reading the
     * stored token throws.
     */
    private suspend fun bootstrap() {
        try {
            if (secure.get("token") == null) {
                edit { copy(session = Session.SIGNED_OUT) }
                return
            }
            edit { copy(session = Session.SIGNED_IN) }
            reload()
        } catch (_: Exception) {
            secure.clearAccount()
            edit {
                copy(
                    session = Session.SIGNED_OUT,
                    error = "Войдите снова: сохранённая сессия недоступна"
                )
            }
        }
    }

    fun authenticate(email: String, password: String, register: Boolean) {
        // The busy flag drops repeated taps while a request is running.
        if (state.value.busy) return
        edit { copy(busy = true) }
        scope.launch {
            try {
                val response = api.auth(email, password, register)
                secure.put("token", response.accessToken)
                edit {
                    copy(
                        session = Session.SIGNED_IN,
                        user = response.user,
                        subscription = response.user.subscription
                    )
                }
                reload()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a
                // network error.
                throw e
            } catch (e: Exception) {
                handleError(e)
            } finally {
                // busy is cleared on success, failure and cancellation alike.
                edit { copy(busy = false) }
            }
        }
    }

    fun refresh() {
        if (state.value.session == Session.SIGNED_IN) {
            scope.launch {
                reload()
            }
        }
    }

    /**
     * The snapshot is taken after the lock is acquired. coroutineScope waits for every child
     * started by ReloadBlock and rethrows a child's failure here.
     */
    suspend fun reload(): Unit = accountMutex.withLock {
        val snapshot = generation.get()
        try {
            val access = token()
            coroutineScope {
                // A logout during the requests bumps the generation, and ReloadBlock drops their
                // results rather than writing them over the signed-out state.
                ReloadBlock(snapshot, this@AppRepository, access).run { execute() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Example: the snapshot is 3 and a logout moves the generation to 4, so the error is
            // ignored and the signed-out state stays clean.
            if (snapshot == generation.get()) handleError(e)
        }
    }

    private var probeJob: Job? = null
    /**
     * An earlier probe is cancelled, and the allowed list is captured before launch, so only
     * servers the account may use are probed.
     */
    fun refreshPings() {
        probeJob?.cancel()
        val allowed = state.value.servers.filter { it.allowed }
        edit { copy(probed = emptySet()) }
        probeJob = scope.launch { refreshPings(allowed) }
    }

    fun select(server: Server) {
        if (!server.allowed) {
            paywall(true)
            return
        }
        // Choosing the current server again does nothing, which avoids a needless reconnect.
        if (server.id == state.value.selectedId) return
        // This is read before saveSelection so that a running tunnel is restarted on the new
        // server with exact set.
        val wasRunning = state.value.vpn.status in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING)
        saveSelection(server.id)
        if (wasRunning) startVpn(exact = true)
    }

    fun saveSelection(id: String) {
        // apply writes preferences asynchronously, while the in-memory state changes at once.
        prefs.edit().putString("server", id).apply()
        edit { copy(selectedId = id) }
    }

    /**
     * The order of checks matters. A disallowed selection gives false on allowed == false, but a
     * null selection gives null there, so it falls through to the "choose a location" branch.
     */
    fun mayConnect(): Boolean {
        val state = state.value
        return when {
            state.subscription == null -> {
                error("Статус подписки ещё загружается. Повторите подключение")
                false
            }

            !state.subscription.hasAccess || state.selected?.allowed == false -> {
                paywall(true)
                false
            }

            state.selected == null -> {
                error("Выберите доступную локацию")
                false
            }

            state.currentDeviceId == null -> {
                error("Не удалось привязать это устройство. Обновите профиль")
                false
            }

            else -> true
        }
    }

    /**
     * The generation is checked after each suspending call, and true is returned only when the
     * fresh subscription grants access and mayConnect passes.
     */
    suspend fun refreshAccessForConnection(): Boolean {
        val snapshot = generation.get()
        try {
            val access = token()
            val subscription = api.subscription(access)
            if (snapshot != generation.get()) return false
            edit { copy(subscription = subscription) }
            if (!subscription.hasAccess) {
                paywall(true)
                return false
            }
            // != true covers both a missing selection and a disallowed one, and reload fetches
            // current server permissions.
            if (state.value.selected?.allowed != true) reload()
            if (snapshot != generation.get()) return false
            return mayConnect()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (snapshot == generation.get()) handleError(e)
            return false
        }
    }

    fun startVpn(exact: Boolean = false) {
        if (!mayConnect()) return
        // The status is set to CONNECTING for the current selectedId before the service is asked
        // to start.
        edit {
            copy(error = null, vpn = VpnState(VpnStatus.CONNECTING, selectedId))
        }
        try {
            context.startForegroundService(
                Intent(context, DgyVpnService::class.java)
                    .setAction("ru.dalmevex.dgyvpn.CONNECT")
                    .putExtra("exact", exact)
            )
        } catch (_: Exception) {
            // If the platform refuses the foreground-service start, the VPN state is reset to a
            // fresh VpnState().
            edit { copy(vpn = VpnState()) }
            error("Откройте приложение и повторите подключение")
        }
    }

    fun disconnect() {
        // Nothing is sent when already OFF; otherwise the status becomes STOPPING and the selected
        // id is kept.
        if (state.value.vpn.status == VpnStatus.OFF) return
        edit {
            copy(vpn = vpn.copy(status = VpnStatus.STOPPING))
        }
        context.startService(
            Intent(context, DgyVpnService::class.java).setAction(
                "ru.dalmevex.dgyvpn.DISCONNECT"
            )
        )
    }

    fun promo(code: String) {
        if (state.value.busy) return
        val snapshot = generation.get()
        edit { copy(busy = true) }
        scope.launch {
            try {
                val sub = api.promo(token(), code)
                if (snapshot == generation.get()) {
                    edit { copy(subscription = sub) }
                    reload()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (snapshot == generation.get()) handleError(e)
            } finally {
                // After a logout the whole state has already been replaced, so busy is left alone.
                if (snapshot == generation.get()) edit { copy(busy = false) }
            }
        }
    }

    fun deleteDevice(device: Device) {
        if (device.id == state.value.currentDeviceId) return
        val snapshot = generation.get()
        scope.launch {
            try {
                val result = api.deleteDevice(token(), device.id)
                // If the server reports deleted as false, check throws IllegalStateException, and
                // the generic network message is shown.
                check(result.deleted)
                if (snapshot == generation.get()) {
                    // The device is removed locally before reload so the list updates without
                    // waiting.
                    edit { copy(devices = devices.filterNot { it.id == device.id }) }
                    reload()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (snapshot == generation.get()) handleError(e)
            }
        }
    }

    fun handleError(e: Exception) {
        if (e is ApiException && e.status == 401) {
            // The message is still set after logout, so it survives the reset.
            logout()
        }
        if (e is ApiException && e.status == 402) {
            // A null subscription stays null, and a known one is marked inactive.
            edit { copy(subscription = subscription?.copy(active = false), paywall = true) }
        }
        error(if (e is ApiException) e.message else "Не удалось связаться с сервисом. Проверьте сеть и повторите попытку")
    }

    fun logout() {
        // The generation is bumped first so in-flight requests see the mismatch. The new state
        // keeps only vpn, which holds the STOPPING status just set by disconnect.
        generation.incrementAndGet()
        disconnect()
        probeJob?.cancel()
        secure.clearAccount()
        edit { AppState(session = Session.SIGNED_OUT, vpn = vpn) }
    }
}
