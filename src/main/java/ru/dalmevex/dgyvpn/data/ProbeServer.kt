package ru.dalmevex.dgyvpn.data

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Пингует [server] через TCP (таймаут 3 с) и пишет результат в [AppState.latencies].
 * При успехе сервер убирается из недоступных, при сбое его задержка удаляется.
 * В любом случае сервер отмечается как проверенный.
 */
suspend fun AppRepository.probeServer(scope: CoroutineScope, server: Server) {
    // Any connect error or timeout becomes null, which drops the latency but leaves unavailable
    // unchanged.
    val ms = runCatching {
        val t0 = System.nanoTime()
        // Integer division truncates: 2,999,999 ns gives 2 ms.
        Socket().use { it.connect(InetSocketAddress(server.probeHost, server.probePort), 3000) }
        ((System.nanoTime() - t0) / 1_000_000).toInt()
    }.getOrNull()
    scope.ensureActive() // после отмены состояние не обновляется
    // probed gains the id on both outcomes.
    edit {
        it.copy(
            latencies = if (ms != null) it.latencies + (server.id to ms) else it.latencies - server.id,
            probed = it.probed + server.id,
            unavailable = if (ms != null) it.unavailable - server.id else it.unavailable,
        )
    }
}
