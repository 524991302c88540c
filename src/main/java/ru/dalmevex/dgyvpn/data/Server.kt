/*
 * Holds one server entry decoded from JSON, with snake_case keys mapped to properties and the
 * optional fields defaulting to null; the getters derive access, routing and display values from
 * them.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Server(
    val id: String,
    val country: String,
    val city: String,
    @SerialName("country_code") val countryCode: String,
    val endpoint: String,
    @SerialName("probe_host") val probeHost: String,
    @SerialName("probe_port") val probePort: Int,
    val available: Boolean,
    @SerialName("protocol") val protocolName: String,
    val status: String? = null,
    @SerialName("is_vip") val isVip: Boolean? = null,
    @SerialName("route_mode") val routeMode: String? = null,
    val accessible: Boolean? = null,
    @SerialName("required_tier") val requiredTier: String? = null,
) {
    /**
     * A null accessible counts as allowed; only an explicit false blocks.
     */
    val allowed: Boolean get() = accessible != false
    val whiteList: Boolean get() = routeMode == "white_list"
    val special: Boolean
        get() {
            // A null isVip counts as not VIP, but any of the three route modes still marks the
            // server special.
            return isVip == true || routeMode in setOf("split_failover", "tor", "white_list")
        }
    val label: String get() = "$country, $city"

    // Maps each Latin letter of the country code to its regional indicator symbol.
    val flag: String
        get() {
            // Non-letters are dropped, so "de" becomes "DE" and yields 0x1F1E6+3 and 0x1F1E6+4.
            return countryCode.uppercase().filter { it in 'A'..'Z' }.map { letter ->
                String(Character.toChars(0x1F1E6 + (letter.code - 'A'.code)))
            }.joinToString("")
        }
}
