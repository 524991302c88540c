/*
 * Sends the app's JSON requests to the DGY service over HttpURLConnection. Each public method
 * supplies a verb, a path, and optionally a bearer token and a JSON body, and all of them go
 * through the one private call, which runs on the IO dispatcher and decodes the reply into the
 * requested type. Error statuses become ApiException with the server's detail text. exitIp is the
 * one request that goes through a local HTTP proxy with Basic proxy credentials instead of going
 * directly.
 */
package ru.dalmevex.dgyvpn.data

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HTTP-клиент API DGY. Адрес берётся из настройки dgy.api; по умолчанию это заглушка на этой машине.
 */
class ApiClient(private val base: String = System.getProperty("dgy.api") ?: "http://localhost:8080") {
    /**
     * Replies may carry fields that the data classes lack; with ignoreUnknownKeys these are
     * skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * There is no token here, so the request carries no Authorization header; the register flag
     * only switches the path.
     */
    suspend fun auth(email: String, password: String, register: Boolean): AuthResponse =
        call("POST", if (register) "/auth/register" else "/auth/login", body = json.encodeToString(Credentials(email, password)))

    suspend fun me(token: String): User = call("GET", "/me", token)
    suspend fun subscription(token: String): Subscription = call("GET", "/subscription", token)
    suspend fun servers(token: String): List<Server> = call("GET", "/servers", token)
    suspend fun devices(token: String): List<Device> = call("GET", "/devices", token)

    suspend fun bindDevice(token: String, name: String, clientId: String): Device =
        call("POST", "/devices", token, json.encodeToString(DevicePayload(name = name, clientId = clientId)))

    suspend fun deleteDevice(token: String, id: String): DeleteResponse = call("DELETE", "/devices/$id", token)

    suspend fun promo(token: String, code: String): Subscription =
        call("POST", "/promo", token, json.encodeToString(PromoPayload(code)))

    /**
     * The "{}" body makes call send a JSON request body with Content-Type set, even though the
     * POST carries no fields.
     */
    suspend fun provision(token: String, serverId: String): Provision = call("POST", "/servers/$serverId/provision", token, "{}")

    /** Адрес выхода, запрошенный через локальный HTTP-вход туннеля с его учётной записью. */
    suspend fun exitIp(port: Int, user: String, password: String): ExitIp = call(
        "GET", "/ip", proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)),
        proxyAuth = Base64.getEncoder().encodeToString("$user:$password".toByteArray()),
    )

    // A status >= 400 becomes ApiException with the body's detail; network failures stay IOExceptions.
    private suspend inline fun <reified T> call(
        method: String, path: String, token: String? = null, body: String? = null,
        proxy: Proxy = Proxy.NO_PROXY, proxyAuth: String? = null,
    ): T = withContext(Dispatchers.IO) {
        // Proxy.NO_PROXY, the default, connects directly; exitIp passes an HTTP proxy, so the same
        // base + "/ip" request travels through the tunnel's local inbound.
        val connection = URL(base + path).openConnection(proxy) as HttpURLConnection
        try {
            connection.requestMethod = method
            // A timeout surfaces as SocketTimeoutException, an IOException, and is never turned
            // into ApiException.
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            proxyAuth?.let { connection.setRequestProperty("Proxy-Authorization", "Basic $it") }
            // The method and headers are set before the output stream is opened, because
            // HttpURLConnection will not accept them once the request has started.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // For status ≥ 400 the body is in errorStream, since inputStream throws. errorStream
            // can be null when there is no body, and orEmpty then gives "".
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status >= 400) {
                // runCatching covers a body that is not a JSON object or has no detail. For
                // example, a 502 with an HTML page becomes "Ошибка сервиса (502)".
                val detail = runCatching { json.parseToJsonElement(text).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
                throw ApiException(status, detail ?: "Ошибка сервиса ($status)")
            }
            // Because T is reified, the serializer matches each caller's return type. An empty or
            // mismatched 2xx body throws a serialization exception here, not ApiException.
            json.decodeFromString<T>(text)
        } finally {
            // Runs on success, on ApiException and on I/O failure alike.
            connection.disconnect()
        }
    }
}
