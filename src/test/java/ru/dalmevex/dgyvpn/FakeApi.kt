/*
 * Serves a scripted HTTP API on a loopback port for the tests. Each request is keyed as "METHOD
 * /path", recorded in asked, delayed by delayMs, and answered from routes. Unknown keys get 404
 * with a detail body. Tests replace entries in routes while the server runs. The server starts in
 * construction and stops in close.
 */
package ru.dalmevex.dgyvpn

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** The API for the tests, on this machine: answers "METHOD /path" from [routes] and records what it was asked. */
class FakeApi : AutoCloseable {
    /**
     * Each request's handler sleeps this many milliseconds before answering.
     */
    var delayMs = 0L
    /**
     * A CopyOnWriteArrayList, because handler threads append to it while the test thread reads.
     */
    val asked = CopyOnWriteArrayList<String>()
    /**
     * Provision routes exist only for nl and de, so provisioning vip gets 404.
     */
    val routes: MutableMap<String, Pair<Int, String>> = ConcurrentHashMap(mapOf(
        "POST /auth/login" to (200 to """{"access_token":"t","user":$USER}"""),
        "POST /auth/register" to (200 to """{"access_token":"t","user":$USER}"""),
        "GET /me" to (200 to USER),
        "GET /subscription" to (200 to SUB),
        "GET /servers" to (200 to "[${server("nl", "nl")},${server("de", "de")},${server("vip", "us", "\"accessible\":false,\"is_vip\":true")}]"),
        "GET /devices" to (200 to """[$DEVICE,{"id":"d2","name":"Старый телефон","platform":"ios"}]"""),
        "POST /devices" to (200 to DEVICE),
        "DELETE /devices/d2" to (200 to """{"deleted":true}"""),
        "POST /promo" to (200 to """{"active":true,"source":"promo","tier":"standard"}"""),
        "GET /ip" to (200 to """{"ip":"IP"}"""),
    ) + listOf("nl", "de").map { "POST /servers/$it/provision" to (200 to provision(it)) })
    /**
     * Port 0 lets the system pick a free port, which url then reports.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool lets a delayed request run without blocking the others.
        executor = Executors.newCachedThreadPool()
        createContext("/") { x ->
            val key = "${x.requestMethod} ${x.requestURI.path}"
            asked += key
            // Any DELETE leaves d1 as the only device, whatever the path.
            if (x.requestMethod == "DELETE") routes["GET /devices"] = 200 to "[$DEVICE]"
            Thread.sleep(delayMs)
            val (status, body) = routes[key] ?: (404 to """{"detail":"Не найдено"}""")
            // Each quoted "IP" in a reply becomes the caller's address, so GET /ip reports where
            // the request came from.
            val bytes = body.replace("\"IP\"", "\"${x.remoteAddress.address.hostAddress}\"").toByteArray()
            x.sendResponseHeaders(status, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"
    override fun close() = server.stop(0)

    companion object {
        const val SUB = """{"active":true,"source":"","tier":"standard"}"""
        const val DEVICE = """{"id":"d1","name":"Этот телефон","platform":"android"}"""
        const val USER = """{"id":"u1","email":"a@b.ru","subscription":$SUB}"""
        // extra defaults to an accessible location; the vip location passes accessible false and
        // is_vip true instead.
        fun server(id: String, code: String, extra: String = "\"accessible\":true") =
            """{"id":"$id","country":"Страна $id","city":"Город","country_code":"$code","endpoint":"$id.example:443","probe_host":"127.0.0.1","probe_port":1,"available":true,"protocol":"vless",$extra}"""
        fun provision(id: String) =
            """{"server_id":"$id","configuration":"{\"inbounds\":[],\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"freedom\"}]}"}"""
    }
}
