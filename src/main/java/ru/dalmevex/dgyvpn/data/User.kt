/*
 * Serializable user record: id, email and their nested subscription.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: String, val email: String, val subscription: Subscription)
