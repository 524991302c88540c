/*
 * Reloads the repository's state from four concurrent fetches and then binds this device, dropping
 * the results if the repository's generation no longer matches the snapshot. The fetched data is
 * merged into the state through edit, and the selected server is kept or reassigned. The VPN is
 * disconnected when access is lost or the connected server is no longer allowed. Pings are
 * refreshed before the bind, and the bound device replaces any device with the same id.
 */
package ru.dalmevex.dgyvpn.data

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

internal class ReloadBlock(
    private val snapshot: Long,
    private val repository: AppRepository,
    private val token: String
) {
    suspend fun CoroutineScope.execute() {
        val user = async { repository.fetchUser(token) }
        val sub = async { repository.fetchSubscription(token) }
        val servers = async { repository.fetchServers(token) }
        val devices = async { repository.fetchDevices(token) }
        val fetchedUser = user.await()
        val fetchedSub = sub.await()
        val fetchedServers = servers.await()
        val fetchedDevices = devices.await()
        ensureActive()
        // A changed generation means these results are stale, so nothing is written.
        if (snapshot != repository.generation.get()) return
        // Keeps the current selection only if it is still allowed, otherwise takes the first
        // server that is both allowed and available, then any allowed server, else null.
        val selectedId = repository.state.value.selectedId
            ?.takeIf { id -> fetchedServers.any { it.id == id && it.allowed } }
            ?: fetchedServers.firstOrNull { it.allowed && it.available }?.id
            ?: fetchedServers.firstOrNull { it.allowed }?.id
        repository.edit {
            it.copy(
                user = fetchedUser,
                subscription = fetchedSub,
                servers = fetchedServers,
                devices = fetchedDevices,
                currentDeviceId = it.currentDeviceId?.takeIf { id -> fetchedDevices.any { device -> device.id == id } },
                selectedId = selectedId
            )
        }
        if (fetchedSub.hasAccess) {
            val connectedId = repository.state.value.vpn.serverId
            if (connectedId != null && fetchedServers.none { it.id == connectedId && it.allowed }) {
                repository.disconnect()
            }
        } else {
            repository.disconnect()
        }
        repository.refreshPings()
        val device = repository.api.bindDevice(
            token,
            "${Build.MANUFACTURER} ${Build.MODEL}".take(80),
            repository.secure.installationId()
        )
        // Checked again because bindDevice suspends, and the generation may change meanwhile.
        if (snapshot != repository.generation.get()) return
        repository.edit {
            it.copy(devices = fetchedDevices.filterNot { existing -> existing.id == device.id } + device, currentDeviceId = device.id)
        }
    }
}
