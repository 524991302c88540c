package ru.dalmevex.dgyvpn.data

import android.content.Context
import java.util.UUID

/**
 * Токен и id установки в закрытом хранилище приложения.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("dgy.secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /** Забывает токен; id установки остаётся, чтобы устройство не задвоилось. */
    fun clearAccount() = prefs.edit().remove("token").apply()

    fun installationId(): String = get("installation_id") ?: UUID.randomUUID().toString().also { put("installation_id", it) }
}
