package ru.dalmevex.dgyvpn.data

import kotlinx.coroutines.supervisorScope

/** Замер пинга серверов; сбой одного замера не отменяет остальные. */
suspend fun AppRepository.refreshPings(servers: List<Server>) =
    supervisorScope { pingServers(this@refreshPings, servers) }
