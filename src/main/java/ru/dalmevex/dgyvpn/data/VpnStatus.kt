package ru.dalmevex.dgyvpn.data

/**
 * Состояние VPN-цикла.
 */
enum class VpnStatus { OFF, CONNECTING, CONNECTED, STOPPING }
