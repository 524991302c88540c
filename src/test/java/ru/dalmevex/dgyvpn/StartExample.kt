package ru.dalmevex.dgyvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import ru.dalmevex.dgyvpn.data.Session
import ru.dalmevex.dgyvpn.vpn.DgyVpnService
import tunnel.ShadowTunBuilder

/**
 * The start, kept out of the test run: MainActivity launched under Robolectric as Android starts it, against
 * the API stand-in (python3 stubs/api_server.py, the app's default address). As a new user it registers,
 * activates a promo code, connects, switches location and disconnects, printing the texts on the screen and
 * writing screenshots to target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        Ui.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as DgyApplication
        val state = app.repository.state
        fun show(name: String) {
            println("== $name: ${Ui.texts()}")
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            FileOutputStream("target/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val service = Robolectric.buildService(DgyVpnService::class.java).create()
        fun deliver() {
            Ui.waitUntil { shadowOf(app).peekNextStartedService() != null }
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        }
        Ui.waitUntil { state.value.session != Session.LOADING }
        show("start")
        Ui.click("Профиль")
        Ui.setText("Email", "user${System.currentTimeMillis()}@example.ru")
        Ui.setText("Пароль", "secret1")
        Ui.click("Зарегистрироваться")
        Ui.waitUntil { Ui.has("Выйти") }
        Ui.setText("Промокод", "DGY30")
        Ui.click("Активировать")
        Ui.waitUntil { Ui.has("Подписка по промокоду") }
        show("profile")
        Ui.click("VPN")
        ShadowVpnService.setPrepareResult(null)
        Ui.click("Подключить")
        deliver()
        Ui.waitUntil { Ui.has("Подключено") }
        show("connected")
        Ui.click("Локации")
        val other = state.value.servers.first { it.whiteList }
        Ui.click("${other.flag} ${other.label}")
        deliver()
        Ui.waitUntil { state.value.vpn.serverId == other.id && state.value.vpn.exitIp != null }
        Ui.click("VPN")
        show("switched")
        Ui.click("Отключить")
        deliver()
        Ui.waitUntil { Ui.has("Отключено") }
        show("disconnected")
    }
}
