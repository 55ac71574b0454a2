package org.melmevik.polyplus.client.network.http

import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import net.minecraft.network.Connection

/**
 * Keeps the mod's own session-server joins (PolyAuthorization's sign-in) away from the game's while
 * it logs in to a Minecraft server: the session server keeps one join per account, so a sign-in in
 * between would leave the server checking the wrong join. A login holds the gate through its
 * authentication, retries included; sign-ins wait until no login holds it.
 */
object MinecraftLoginGate {
    /** How long a sign-in waits for a login that never lets go. */
    private const val MAX_WAIT_MS = 30_000L

    private val holders: MutableSet<Connection> = Collections.newSetFromMap(IdentityHashMap())
    private val open = MutableStateFlow(true)

    /** Holds the gate for [connection]'s login; false when that login holds it already. */
    @JvmStatic
    fun begin(connection: Connection): Boolean = synchronized(holders) {
        holders.add(connection).also { open.value = false }
    }

    /** Lets go of the gate [begin] took for [connection]; [held] is what begin returned. */
    @JvmStatic
    fun end(connection: Connection, held: Boolean) {
        if (!held) return
        synchronized(holders) {
            holders.remove(connection)
            open.value = holders.isEmpty()
        }
    }

    /** Waits until no login holds the gate (at most [MAX_WAIT_MS]). */
    suspend fun awaitOpen() {
        withTimeoutOrNull(MAX_WAIT_MS) { open.first { it } }
    }
}
