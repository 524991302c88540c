package ru.dalmevex.dgyvpn.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Пингует [servers] параллельно, каждый в отдельной корутине на [Dispatchers.IO].
 */
suspend fun CoroutineScope.pingServers(repo: AppRepository, servers: List<Server>) {
    // Returns before probes finish; the receiver scope then awaits them all.
    servers.forEach { launch(Dispatchers.IO) { repo.probeServer(this, it) } }
}
