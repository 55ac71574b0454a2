package org.melmevik.polyplus.client.gui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerStatusPinger
import net.minecraft.server.network.EventLoopGroupHolder
import java.util.Collections
import java.util.WeakHashMap

/**
 * Pings saved servers in the background so their cached status is refreshed. The
 * per-server cooldown keeps reopening a page from re-pinging within five minutes.
 */
internal object MainMenuServerPings {

    private val pinger = ServerStatusPinger()

    // WeakHashMap keeps the cooldown from holding on to servers that are no longer used.
    private val lastPinged = Collections.synchronizedMap(WeakHashMap<ServerData, Long>())

    fun start(scope: CoroutineScope, servers: List<ServerData>) {
        val now = System.currentTimeMillis()
        servers.forEach { server ->
            val lastTry = lastPinged[server]
            // Example: pinged at t, a server is skipped until t + 300000 ms; one never pinged has
            // no entry and goes through.
            if (lastTry != null && now - lastTry < REFRESH_AFTER_MILLIS) return@forEach
            // Stamped before the ping starts, so a second start() during the ping doesn't launch
            // another.
            lastPinged[server] = now
            // Pinging blocks, so it runs on the IO dispatcher.
            scope.launch(Dispatchers.IO) {
                runCatching {
                    val elg = EventLoopGroupHolder.remote(false)
                    pinger.pingServer(server, {}, {}, elg)
                }.onFailure {
                    // A failed ping is retried at the next refresh instead of waiting out
                    // the cooldown.
                    lastPinged.remove(server)
                }
            }
        }
    }

    /** Advances the in-flight pings; failures are ignored. */
    @Synchronized
    fun tick() {
        // runCatching keeps a failing pinger tick from propagating to the caller.
        runCatching { pinger.tick() }
    }

    private const val REFRESH_AFTER_MILLIS = 5 * 60_000L
}
