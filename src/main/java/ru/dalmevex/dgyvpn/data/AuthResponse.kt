/*
 * Parses an auth reply, mapping the JSON key access_token to accessToken.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    @SerialName("access_token") val accessToken: String,
    val user: User,
)
