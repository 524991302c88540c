/*
 * Serializable wrapper carrying one promo code string under the key code.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoPayload(val code: String)
