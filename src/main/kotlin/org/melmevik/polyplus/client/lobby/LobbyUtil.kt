package org.melmevik.polyplus.client.lobby

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A cached pool of daemon threads for lobby IO. */
object LobbyUtil {
    /**
     * Daemon threads keep pending lobby IO from holding the JVM open at exit, and idle threads are
     * reused.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { run ->
        Thread(run, "PolyPlus Lobby IO").apply { isDaemon = true }
    }

    fun ioPool(): Executor = pool

    val nanos: Long
        get() = System.nanoTime()
}
