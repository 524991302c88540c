/*
 * Serializable wrapper around one IP address string under the key ip.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class ExitIp(
    val ip: String,
)
