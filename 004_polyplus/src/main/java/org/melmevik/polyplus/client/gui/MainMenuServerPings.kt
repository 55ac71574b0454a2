package org.melmevik.polyplus.client.gui

import java.util.Collections
import java.util.WeakHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.minecraft.unmapped.C_84401788
import net.minecraft.unmapped.C_91543234

/**
 * Pings the servers shown in the menu, using the blocking `Minecraft`
 * pinger on IO threads.
 */
private object MainMenuServerPings {

    // Time between resending a server ping.
    private const val REFRESH_AFTER_MILLIS = 5L * 60L * 1000L

    /**
     * One pinger serves every server and is polled by tick().
     */
    private val pinger = C_84401788()

    /**
     * Weak keys let servers that are no longer shown drop out. The map is synchronized because the
     * IO coroutines remove entries concurrently.
     */
    private val lastPinged = Collections.synchronizedMap(WeakHashMap<C_91543234, Long>())

    fun start(scope: CoroutineScope, servers: List<C_91543234>) {
        val now = System.currentTimeMillis()
        servers.forEach { server ->
            val last = lastPinged[server]
            if (last != null && now - last < REFRESH_AFTER_MILLIS) return@forEach
            // Marked before launching, so a second start before this ping finishes does not send
            // it again. It is resent only after 300000 ms.
            lastPinged[server] = now
            scope.launch(Dispatchers.IO) {
                // A failed ping is forgotten so the next start retries it.
                val ok = runCatching { pinger.m_29914745(server) }.isSuccess
                if (!ok) lastPinged.remove(server)
            }
        }
    }

    /**
     * tick() locks on the object, but start() does not, and failures are swallowed.
     */
    @Synchronized
    fun tick() {
        runCatching { pinger.m_58334340() }
    }
}
