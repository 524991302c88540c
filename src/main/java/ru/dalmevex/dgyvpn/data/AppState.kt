/*
 * Holds the whole app state as one immutable value, starting as a loading session with no user,
 * servers or devices.
 */
package ru.dalmevex.dgyvpn.data

data class AppState(
    val session: Session = Session.LOADING,
    val user: User? = null,
    val subscription: Subscription? = null,
    val servers: List<Server> = emptyList(),
    val devices: List<Device> = emptyList(),
    val currentDeviceId: String? = null,
    val selectedId: String? = null,
    val latencies: Map<String, Int> = emptyMap(),
    val probed: Set<String> = emptySet(),
    val unavailable: Set<String> = emptySet(),
    val busy: Boolean = false,
    val error: String? = null,
    val paywall: Boolean = false,
    val vpn: VpnState = VpnState(),
) {
    /**
     * Looked up by id on each read; null when nothing matches.
     */
    val selected: Server? get() = servers.find { it.id == selectedId }
}
