/*
 * Parses key=value counter text into byte totals and a handshake time, then judges freshness
 * within 45 seconds of it.
 */
package ru.dalmevex.dgyvpn.data

// Счётчики трафика и время последнего рукопожатия (мс).
data class Traffic(val rx: Long = 0, val tx: Long = 0, val handshake: Long = 0) {
    // Туннель считается живым, если рукопожатие было недавно.
    fun fresh(now: Long): Boolean = handshake > 0 && (now - handshake) in 0 until 45_000

    companion object {
        fun parse(raw: String): Traffic {
            var rx = 0L
            var tx = 0L
            var hs = 0L
            for (line in raw.lineSequence()) {
                val parts = line.split('=', limit = 2)
                // Lines without '=' or a numeric value are skipped, so blank or malformed text
                // yields all zeros.
                val v = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: continue
                // Byte counts add up across repeated keys, negatives count as zero; handshake
                // keeps the latest, seconds to ms, e.g. 12 gives 12000.
                when (parts[0].trim()) {
                    "rx_bytes" -> rx += v.coerceAtLeast(0)
                    "tx_bytes" -> tx += v.coerceAtLeast(0)
                    "last_handshake_time_sec" -> hs = maxOf(hs, v * 1000L)
                }
            }
            return Traffic(rx, tx, hs)
        }
    }
}
