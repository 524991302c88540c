/*
 * Loads the server list by handing the token to api.servers, returning its result unchanged.
 */
package ru.dalmevex.dgyvpn.data

suspend fun AppRepository.fetchServers(token: String): List<Server> =
    api.servers(token)
