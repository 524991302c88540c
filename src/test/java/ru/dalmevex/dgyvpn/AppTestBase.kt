package ru.dalmevex.dgyvpn

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tunnel.ShadowTunBuilder
import tunnel.TunnelEngine

/** The app as Android starts it, its API setting pointed at [api]. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
abstract class AppTestBase {
    val api = FakeApi()
    val app get() = RuntimeEnvironment.getApplication() as DgyApplication
    val repo get() = app.repository

    @Before
    fun setUp() {
        System.setProperty("dgy.api", api.url)
        Ui.install()
    }

    @After
    fun tearDown() {
        TunnelEngine.stop()
        api.close()
    }

    fun saveToken() = app.getSharedPreferences("dgy.secure", 0).edit().putString("token", "t").commit()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A saved session, restored at start: signed in, the account reloaded and this device bound. */
    fun launchSignedIn(): MainActivity {
        saveToken()
        return launch().also { Ui.waitUntil { repo.state.value.currentDeviceId != null } }
    }
}
