/*
 * Stand-in for the tunnel engine: the native core that takes the JSON of XrayConfig.prepare and the TUN fd
 * cannot be had here. This does the part that runs here for real: it serves the config's loopback HTTP
 * inbound as an HTTP proxy on 127.0.0.1 that checks that inbound's account and forwards plain HTTP requests,
 * counting the bytes it carries. It does not route the TUN device's packets.
 */
package tunnel

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object TunnelEngine {
    private var server: ServerSocket? = null
    private val rx = AtomicLong()
    private val tx = AtomicLong()

    @Synchronized
    fun start(config: String, tunFd: Int) {
        stop()
        val inbound = Json.parseToJsonElement(config).jsonObject["inbounds"]!!.jsonArray.map { it.jsonObject }
            .first { it["protocol"]?.jsonPrimitive?.content == "http" }
        val account = inbound["settings"]!!.jsonObject["accounts"]!!.jsonArray[0].jsonObject
        val secret = "${account["user"]!!.jsonPrimitive.content}:${account["pass"]!!.jsonPrimitive.content}"
        val auth = "Basic " + Base64.getEncoder().encodeToString(secret.toByteArray())
        val listen = InetAddress.getByName(inbound["listen"]!!.jsonPrimitive.content)
        val socket = ServerSocket(inbound["port"]!!.jsonPrimitive.int, 50, listen)
        server = socket
        rx.set(0)
        tx.set(0)
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { forward(it, auth) } } }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }

    /** Counters in the engine's text form: one key=value a line. */
    fun stats(): String = "rx_bytes=${rx.get()}\ntx_bytes=${tx.get()}\n"

    private fun forward(client: Socket, auth: String) {
        val input = client.getInputStream()
        val head = readHead(input).split("\r\n")
        val (method, target, version) = head[0].split(" ")
        val headers = head.drop(1).filter { it.isNotEmpty() }
        val out = client.getOutputStream()
        if (headers.none { it.substringBefore(':').equals("Proxy-Authorization", true) && it.substringAfter(':').trim() == auth }) {
            out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val uri = URI(target)
        val kept = headers.filterNot { it.substringBefore(':').trim().lowercase() in setOf("proxy-authorization", "proxy-connection", "connection") }
        val length = kept.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
        Socket(uri.host, if (uri.port > 0) uri.port else 80).use { upstream ->
            val request = "$method ${uri.rawPath.ifEmpty { "/" }}${uri.rawQuery?.let { "?$it" } ?: ""} $version\r\n" +
                kept.joinToString("") { "$it\r\n" } + "Connection: close\r\n\r\n"
            upstream.getOutputStream().write(request.toByteArray() + input.readNBytes(length))
            tx.addAndGet(request.length + length.toLong())
            rx.addAndGet(upstream.getInputStream().transferTo(out))
        }
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return head.toString()
    }
}
