/*
 * Wraps one Boolean, deleted, for kotlinx.serialization; it has no default, so decoding fails if
 * the field is missing.
 */
package ru.dalmevex.dgyvpn.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteResponse(val deleted: Boolean)
