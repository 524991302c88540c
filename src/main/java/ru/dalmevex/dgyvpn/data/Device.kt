/*
 * Serializable record of a device's id, name and platform, all required non-null strings.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Device(val id: String, val name: String, val platform: String)
