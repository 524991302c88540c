/*
 * Serializable device description holding a name, platform and client identifier.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicePayload(
    val name: String,
    val platform: String = "android",
    @SerialName("client_id") val clientId: String,
)
