package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_84401788
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Pings servers in the background and hands the results back on [tick].
 */
class LobbyServerPinger {

    private class Pending(
        val data: LobbyServerData,
        val persist: Runnable,
        val done: Runnable,
    )

    private val pinger = C_84401788()

    private val pending = ConcurrentLinkedQueue<Pending>()

    /** The [persist] callback runs when the server answered and its data should be saved. */
    fun pingServer(data: LobbyServerData, persist: Runnable, done: Runnable) {
        pending.add(Pending(data, persist, done))
        /**
         * The sentinel marks the entry as untouched, so tick can tell when the pinger has written
         * a result.
         */
        data.entry.f_42674065 = WAITING
        pinger.m_29914745(data.entry)
    }

    /** Flushes the pinger and finishes the entries that got an answer or failed. */
    fun tick() {
        pinger.m_58334340()

        pending.removeIf { job ->
            val entry = job.data.entry
            // A ping of -1 while the MOTD still reads PINGING_TEXT means the ping is still
            // running. Any other change off WAITING counts as finished.
            if (entry.f_42674065 != WAITING && (entry.f_42674065 != NOT_ANSWERED || entry.f_66672935 != PINGING_TEXT)) {
                // Any negative ping, such as -1 with a different MOTD, counts as unreachable and
                // skips persist.
                if (entry.f_42674065 < 0) {
                    job.data.readStatus()
                    job.data.setState(LobbyServerData.State.UNREACHABLE)
                    job.done.run()
                } else {
                    job.data.readStatus()
                    job.persist.run()
                    job.done.run()
                }
                true
            } else {
                false
            }
        }
    }

    fun removeAll() {
        pinger.m_04045546()
        // Cleared jobs never run their done callbacks.
        pending.clear()
    }

    private companion object {
        const val WAITING = -2L

        const val NOT_ANSWERED = -1L

        const val PINGING_TEXT = "Pinging..."
    }
}
