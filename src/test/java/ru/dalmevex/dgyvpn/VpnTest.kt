/*
 * Drives the VPN tab under Robolectric: each test signs in, clicks the connect button and hands
 * the service intent the app recorded to one DgyVpnService, as Android would. Tests change the
 * stubbed API routes to steer which location connects.
 */
package ru.dalmevex.dgyvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.dalmevex.dgyvpn.data.VpnStatus
import ru.dalmevex.dgyvpn.vpn.DgyVpnService

/** Connect, reconnect and disconnect, from the VPN tab's button through DgyVpnService. */
class VpnTest : AppTestBase() {
    private val service by lazy { Robolectric.buildService(DgyVpnService::class.java).create() }

    /** Runs the service intent that the app recorded, as Android would deliver it. */
    private fun deliver() = shadowOf(app).nextStartedService.also { service.withIntent(it).startCommand(0, 1) }

    private fun connect(): String? {
        launchSignedIn()
        // A null prepare result means no consent screen, so the click starts the service directly.
        ShadowVpnService.setPrepareResult(null)
        Ui.click("Подключить")
        // Waiting here keeps deliver from running before the click has recorded its intent.
        Ui.waitUntil { shadowOf(app).peekNextStartedService() != null }
        deliver()
        // Stops waiting on CONNECTED or OFF alike, so failing tests use this too.
        Ui.waitUntil { repo.state.value.vpn.status != VpnStatus.CONNECTING }
        return repo.state.value.vpn.serverId
    }

    @Test
    fun connectsShowsExitIpAndDisconnects() {
        assertEquals("nl", connect())
        assertTrue(Ui.has("Подключено") && Ui.has("IP: 127.0.0.1") && Ui.has("Локация: \uD83C\uDDF3\uD83C\uDDF1 Страна nl, Город"))
        Ui.click("Отключить")
        deliver()
        Ui.waitUntil { Ui.has("Отключено") }
    }

    @Test
    fun failingLocationFallsBackToNext() {
        // A bare "{}" configuration makes nl fail, so connect should fall back to de.
        api.routes["POST /servers/nl/provision"] = 200 to """{"server_id":"nl","configuration":"{}"}"""
        assertEquals("de", connect())
        assertTrue(Ui.has("Подключено"))
    }

    @Test
    fun everyLocationFailingReturnsToOff() {
        // With no provision route, no location can connect.
        api.routes.keys.removeAll { it.endsWith("/provision") }
        connect()
        assertEquals(VpnStatus.OFF, repo.state.value.vpn.status)
        assertTrue(Ui.has("Не найдено"))
    }

    @Test
    fun anotherLocationReconnectsOnExactlyIt() {
        connect()
        Ui.click("Локации")
        Ui.click("\uD83C\uDDE9\uD83C\uDDEA Страна de, Город")
        assertTrue(deliver().getBooleanExtra("exact", false))
        Ui.waitUntil { repo.state.value.vpn.status == VpnStatus.CONNECTED }
        assertEquals("de", repo.state.value.vpn.serverId)
    }
}
