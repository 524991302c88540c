/*
 * Checks AppRepository's rules on the real application instance with FakeApi behind it. signedIn
 * saves a token and waits until the restored session has bound device d1. Each test then edits
 * state or swaps routes and waits on the state flow. The tests cover reselection when a location
 * loses access, disconnect on lost access, 402 and 401 handling, the order of mayConnect's
 * refusals, and dropping replies that arrive after logout.
 */
package ru.dalmevex.dgyvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dalmevex.dgyvpn.data.AppRepository
import ru.dalmevex.dgyvpn.data.AppState
import ru.dalmevex.dgyvpn.data.Session
import ru.dalmevex.dgyvpn.data.VpnState
import ru.dalmevex.dgyvpn.data.VpnStatus

/** The rules that the account jobs rest on, through the repository as DgyApplication builds it. */
class RepositoryTest : AppTestBase() {
    private fun signedIn(): AppRepository {
        saveToken()
        // Binding d1 is what marks the restore as finished.
        return repo.also { r -> Ui.waitUntil { r.state.value.currentDeviceId == "d1" } }
    }

    @Test
    fun reloadKeepsAllowedSelectionAndMovesOffOneNoLongerAllowed() {
        // A saved choice in the "dgy.ui" preferences makes de selected after restore.
        app.getSharedPreferences("dgy.ui", 0).edit().putString("server", "de").commit()
        val r = signedIn()
        assertEquals("de", r.state.value.selectedId)
        // Now de is inaccessible, so the refresh must move the selection to nl.
        api.routes["GET /servers"] = 200 to "[${FakeApi.server("nl", "nl")},${FakeApi.server("de", "de", "\"accessible\":false")}]"
        r.refresh()
        Ui.waitUntil { r.state.value.selectedId == "nl" }
    }

    @Test
    fun lostAccessDisconnects() {
        val r = signedIn()
        // Marks the VPN as connected without a real tunnel.
        r.edit { copy(vpn = VpnState(VpnStatus.CONNECTED, "nl")) }
        // An empty subscription means lost access. The repository must go to STOPPING and send
        // DISCONNECT to the service.
        api.routes["GET /subscription"] = 200 to "{}"
        r.refresh()
        Ui.waitUntil { r.state.value.vpn.status == VpnStatus.STOPPING }
        assertEquals("ru.dalmevex.dgyvpn.DISCONNECT", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun paymentRequiredShowsPaywallAndUnauthorizedSignsOut() {
        val r = signedIn()
        // A 402 must open the paywall and mark the subscription inactive.
        api.routes["POST /promo"] = 402 to """{"detail":"Нужна оплата"}"""
        r.promo("X")
        Ui.waitUntil { r.state.value.paywall }
        assertEquals(false, r.state.value.subscription?.active)
        // A 401 must sign out, drop the token and show the server's detail.
        api.routes["GET /me"] = 401 to """{"detail":"Сессия истекла"}"""
        r.refresh()
        Ui.waitUntil { r.state.value.session == Session.SIGNED_OUT }
        assertNull(r.secure.get("token"))
        assertEquals("Сессия истекла", r.state.value.error)
    }

    @Test
    fun mayConnectRefusesInOrder() {
        val r = signedIn()
        assertTrue(r.mayConnect())
        r.edit { copy(currentDeviceId = null) }
        assertFalse(r.mayConnect())
        assertEquals("Не удалось привязать это устройство. Обновите профиль", r.state.value.error)
        r.edit { copy(selectedId = null) }
        r.mayConnect()
        assertEquals("Выберите доступную локацию", r.state.value.error)
        r.edit { copy(selectedId = "vip") }
        r.mayConnect()
        assertTrue(r.state.value.paywall)
        r.edit { copy(subscription = null) }
        r.mayConnect()
        assertEquals("Статус подписки ещё загружается. Повторите подключение", r.state.value.error)
    }

    @Test
    fun resultArrivingAfterLogoutIsDropped() {
        saveToken()
        // Every fake reply to the restore now arrives after the logout below, and must change
        // nothing.
        api.delayMs = 300
        repo.logout()
        Thread.sleep(700)
        Ui.idle()
        // Only a blank signed-out state may remain, and no device may have been bound.
        assertEquals(AppState(session = Session.SIGNED_OUT), repo.state.value)
        assertFalse("POST /devices" in api.asked)
    }
}
