/*
 * Drives the app end to end through its Compose screen against FakeApi. Each test launches
 * MainActivity, fresh or with a saved token, then clicks and types through Ui by visible text. It
 * then checks what is shown, along with repository state, the requests the fake server recorded,
 * or the stored preferences.
 */
package ru.dalmevex.dgyvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account jobs, from the screen. */
class AppTest : AppTestBase() {
    @Test
    fun savedSessionIsRestored() {
        launchSignedIn()
        assertTrue(Ui.has("Подписка: DGY VPN"))
        // With no saved choice, the first fake location, nl, ends up selected.
        assertEquals("nl", repo.state.value.selectedId)
        Ui.click("Профиль")
        assertTrue(Ui.has("a@b.ru"))
    }

    @Test
    fun wrongPasswordShowsServerMessageThenSignsIn() {
        launch()
        Ui.click("Профиль")
        // The route is swapped before the click, so the login gets a 401 whose detail must appear
        // verbatim in the error card.
        api.routes["POST /auth/login"] = 401 to """{"detail":"Неверный email или пароль"}"""
        Ui.setText("Email", "a@b.ru")
        Ui.setText("Пароль", "wrong")
        Ui.click("Войти")
        Ui.waitUntil { Ui.has("Неверный email или пароль") }
        Ui.click("Понятно")
        assertFalse(Ui.has("Неверный email или пароль"))
        // Restoring the route lets the same form sign in, after which device binding yields d1
        // from POST /devices.
        api.routes["POST /auth/login"] = 200 to """{"access_token":"t","user":${FakeApi.USER}}"""
        Ui.click("Войти")
        Ui.waitUntil { Ui.has("a@b.ru") && repo.state.value.currentDeviceId == "d1" }
    }

    @Test
    fun registers() {
        launch()
        Ui.click("Профиль")
        Ui.setText("Email", "new@b.ru")
        Ui.setText("Пароль", "secret1")
        Ui.click("Зарегистрироваться")
        Ui.waitUntil { Ui.has("Выйти") }
        assertTrue("POST /auth/register" in api.asked)
        // The access_token "t" from the fake reply must end up in the private preferences.
        assertEquals("t", app.getSharedPreferences("dgy.secure", 0).getString("token", null))
    }

    @Test
    fun choosesLocationAndVipOpensPaywall() {
        launchSignedIn()
        Ui.click("Локации")
        // Locations are clicked by their flag-plus-label text.
        Ui.click("\uD83C\uDDE9\uD83C\uDDEA Страна de, Город")
        assertEquals("de", repo.state.value.selectedId)
        // The VIP location is locked: it opens the paywall, and the selection must stay on de.
        Ui.click("\uD83C\uDDFA\uD83C\uDDF8 Страна vip, Город")
        assertTrue(Ui.has("Нужна подписка") && Ui.has("12 месяцев: 2390 ₽ (199 ₽/мес)"))
        Ui.click("Закрыть")
        assertFalse(Ui.has("Нужна подписка"))
        assertEquals("de", repo.state.value.selectedId)
    }

    @Test
    fun removesAnotherDevice() {
        launchSignedIn()
        Ui.click("Устройства")
        assertTrue(Ui.has("android, это устройство"))
        // Only the other device has a delete button. FakeApi's DELETE handling then shortens the
        // device list, so the row disappears.
        Ui.click("Удалить")
        Ui.waitUntil { !Ui.has("Старый телефон") }
        assertTrue("DELETE /devices/d2" in api.asked)
    }

    @Test
    fun activatesPromoCode() {
        // An empty subscription object has no access, hence "Подписка не активна".
        api.routes["GET /subscription"] = 200 to "{}"
        launchSignedIn()
        Ui.click("Профиль")
        assertTrue(Ui.has("Подписка не активна"))
        // From now on GET /subscription returns the promo reply, so the refreshed title must read
        // as a promo subscription.
        api.routes["GET /subscription"] = api.routes["POST /promo"]!!
        Ui.setText("Промокод", "DGY30")
        Ui.click("Активировать")
        Ui.waitUntil { Ui.has("Подписка по промокоду") }
    }

    @Test
    fun logoutReturnsToFirstTab() {
        launchSignedIn()
        Ui.click("Профиль")
        Ui.click("Выйти")
        assertTrue(Ui.has("Отключено") && Ui.has("Выберите локацию на вкладке «Локации»"))
        assertNull(repo.secure.get("token"))
    }
}
