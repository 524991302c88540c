/*
 * Orders the servers to try when connecting, and picks the configuration strings to use for one
 * server.
 */
package ru.dalmevex.dgyvpn.data

object ConnectionPolicy {
    fun candidates(selected: Server, servers: List<Server>, latencies: Map<String, Int>): List<Server> {
        if (selected.special) return listOf(selected)
        // Other allowed, non-special servers, fastest first; servers with no measured latency sort
        // last.
        val alternatives = servers
            .filter { it.id != selected.id && it.allowed && !it.special }
            .sortedBy { latencies[it.id] ?: Int.MAX_VALUE }
        // The selected server stays first; distinctBy keeps the first server for each endpoint and
        // drops later ones.
        return (listOf(selected) + alternatives).distinctBy { it.endpoint }
    }

    fun configurations(server: Server, provision: Provision): List<String> {
        require(provision.serverId == server.id) { "Сервис вернул конфигурацию другой локации" }
        // The configurations list is used only for whiteList servers when it is non-empty;
        // otherwise the single configuration is used, capped at 12.
        val exactVariants = provision.configurations.takeIf {
            server.whiteList && !it.isNullOrEmpty()
        }
        val variants = (exactVariants ?: listOf(provision.configuration)).take(12)
        require(variants.isNotEmpty() && variants.all(String::isNotBlank)) { "Пустая конфигурация VPN" }
        return variants
    }
}
