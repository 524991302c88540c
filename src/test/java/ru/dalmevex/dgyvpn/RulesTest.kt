/*
 * Unit-tests the pure rules with no Android and no server: ConnectionPolicy's candidate order and
 * configuration variants, Server's allowed, special and flag values, Subscription titles, Traffic
 * parsing, and XrayConfig rewriting. Values are built directly, with the server helper filling in
 * fields that don't matter to a test.
 */
package ru.dalmevex.dgyvpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dalmevex.dgyvpn.data.ConnectionPolicy
import ru.dalmevex.dgyvpn.data.Provision
import ru.dalmevex.dgyvpn.data.Server
import ru.dalmevex.dgyvpn.data.Subscription
import ru.dalmevex.dgyvpn.data.Traffic
import ru.dalmevex.dgyvpn.vpn.XrayConfig

/** Pure rules: connection candidates and variants, locations, titles, counters, the engine config. */
class RulesTest {
    /**
     * By default each server is accessible, has no VIP flag or route mode, and has its endpoint
     * built from the id.
     */
    private fun server(id: String, endpoint: String = "$id:443", vip: Boolean? = null, mode: String? = null, accessible: Boolean? = true, code: String = "nl") =
        Server(id, "C", "City", code, endpoint, "h", 1, true, "vless", isVip = vip, routeMode = mode, accessible = accessible)

    @Test
    fun candidatesKeepSelectedFirstThenAllowedByLatency() {
        val (a, b, c) = listOf("a", "b", "c").map { server(it) }
        // d shares a's endpoint, v is VIP and l is inaccessible.
        val servers = listOf(a, b, c, server("d", "a:443"), server("v", vip = true), server("l", accessible = false))
        // The selected location comes first, then allowed ones by rising latency: c at 10 before b
        // at 50. d, v and l are left out.
        assertEquals(listOf(a, c, b), ConnectionPolicy.candidates(a, servers, mapOf("b" to 50, "c" to 10)))
        // A VIP selection gets no fallbacks.
        assertEquals(listOf(servers[4]), ConnectionPolicy.candidates(servers[4], servers, emptyMap()))
    }

    @Test
    fun configurationsTakeVariantsOnlyForWhiteList() {
        val provision = Provision("w", "one", List(15) { "v$it" })
        // Of 15 variants a white_list location takes the first 12; other locations take only
        // configuration.
        assertEquals(List(12) { "v$it" }, ConnectionPolicy.configurations(server("w", mode = "white_list"), provision))
        assertEquals(listOf("one"), ConnectionPolicy.configurations(server("w"), provision))
        // A provision for another server id is rejected, and so is a blank configuration.
        assertThrows(IllegalArgumentException::class.java) { ConnectionPolicy.configurations(server("x"), provision) }
        assertThrows(IllegalArgumentException::class.java) { ConnectionPolicy.configurations(server("w"), Provision("w", " ")) }
    }

    @Test
    fun serverAllowedSpecialAndFlag() {
        // An unknown accessibility counts as allowed.
        assertTrue(server("a", accessible = null).allowed)
        assertFalse(server("a", accessible = false).allowed)
        // A route mode of tor or a VIP flag makes a location special; VIP false with mode full
        // does not.
        assertTrue(server("a", mode = "tor").special && server("a", vip = true).special)
        assertFalse(server("a", vip = false, mode = "full").special)
        assertEquals("\uD83C\uDDF7\uD83C\uDDFA", server("a", code = "ru").flag)
        // A country code that yields no flag gives an empty string.
        assertEquals("", server("a", code = "1").flag)
    }

    @Test
    fun subscriptionTitles() {
        assertEquals("VIP по промокоду", Subscription(source = "promo", tier = "vip").title)
        assertEquals("DGY VPN от администратора", Subscription(source = "admin_standard").title)
        assertEquals("DGY VPN VIP", Subscription(tier = "vip").title)
    }

    @Test
    fun trafficParseAddsRepeatsAndSkipsJunk() {
        // Repeated rx lines add up to 150. The negative tx is skipped and 7 kept. Handshakes of 2
        // and then 1 s give 2000 ms. The junk line and "x" are ignored.
        val raw = "rx_bytes=100\nrx_bytes=50\ntx_bytes=-5\ntx_bytes=7\nlast_handshake_time_sec=2\nlast_handshake_time_sec=1\njunk\nrx_bytes=x"
        assertEquals(Traffic(150, 7, 2000), Traffic.parse(raw))
    }

    @Test
    fun xrayConfigReplacesInboundsRemapsRoutingKeepsPolicy() {
        // The old inbound "in" gives way to the TUN and HTTP-check inbounds, and policy gains a
        // "system" key.
        val raw = """{"inbounds":[{"tag":"in"}],"outbounds":[{"tag":"p"}],"policy":{"levels":{}},"routing":{"rules":[{"inboundTag":["in","x","dgy-tun"]},{"outboundTag":"p"}]}}"""
        val out = Json.parseToJsonElement(XrayConfig.prepare(raw, 1080, "u", "pw")).jsonObject
        assertEquals(
            """[{"tag":"dgy-tun","protocol":"tun","settings":{"name":"dgy0","MTU":1500}},""" +
                """{"tag":"dgy-check","listen":"127.0.0.1","port":1080,"protocol":"http","settings":{"accounts":[{"user":"u","pass":"pw"}]}}]""",
            out["inbounds"].toString(),
        )
        // Rule tags naming the old inbound or the TUN are replaced by both new tags up front.
        // Other tags such as x are kept.
        assertEquals("""[{"inboundTag":["dgy-tun","dgy-check","x"]},{"outboundTag":"p"}]""", out["routing"]!!.jsonObject["rules"].toString())
        assertEquals(setOf("levels", "system"), out["policy"]!!.jsonObject.keys)
        // A configuration with only an empty outbounds list is rejected.
        assertThrows(IllegalArgumentException::class.java) { XrayConfig.prepare("""{"outbounds":[]}""", 1080, "u", "pw") }
    }
}
