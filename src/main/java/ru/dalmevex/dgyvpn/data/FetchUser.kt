/*
 * Loads the current user by handing the token to api.me, returning its result unchanged.
 */
package ru.dalmevex.dgyvpn.data

suspend fun AppRepository.fetchUser(token: String): User =
    api.me(token)
