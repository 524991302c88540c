package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Конфигурация туннеля для локации; configurations несёт варианты для white_list.
 */
@Serializable
data class Provision(
    @SerialName("server_id") val serverId: String,
    val configuration: String,
    val configurations: List<String>? = null,
)
