package ru.dalmevex.dgyvpn.data

/**
 * Текущее состояние VPN.
 */
data class VpnState(
    val status: VpnStatus = VpnStatus.OFF,
    /** id выбранной локации. */
    val serverId: String? = null,
    /** Подпись прогресса подключения. */
    val progress: String? = null,
    /** Момент, от которого ведётся отсчёт подключения. */
    val since: Long = 0L,
    /** Входящий/исходящий поток, байт/с. */
    val rxBps: Double = 0.0,
    val txBps: Double = 0.0,
    /** IP выхода за туннелем. */
    val exitIp: String? = null,
)
