/*
 * Pairs an email with a password as a kotlinx.serialization type; both strings are required when
 * decoding.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(val email: String, val password: String)
