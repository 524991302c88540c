/*
 * Serializable subscription where the JSON key valid_until maps to validUntil; every field has a
 * default, so absent keys decode as inactive, standard tier, empty source. Access depends only on
 * the active flag.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val active: Boolean = false,
    val source: String = "",
    @SerialName("valid_until") val validUntil: String? = null,
    // "standard" | "vip"
    val tier: String = "standard"
) {
    val hasAccess: Boolean get() = active

    /**
     * Source picks the title first; tier matters only for "promo" and unknown sources, e.g.
     * unknown source with "vip" gives the VIP name.
     */
    val title: String
        get() = when (source) {
            "promo" -> if (tier == "vip") "VIP по промокоду" else "Подписка по промокоду"
            "admin_vip" -> "VIP от администратора"
            "admin_free" -> "VIP от администратора"
            "admin_standard" -> "DGY VPN от администратора"
            "mock_trial" -> "Пробный доступ"
            else -> if (tier == "vip") "DGY VPN VIP" else "DGY VPN"
        }
}
