package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_70802293

/**
 * Wraps the game's LAN server discovery types.
 */
object LobbyLan {
    class LanServer(val motd: String, val address: String)

    /**
     * One instance is shared with a LanServerDetector, which reads the same source.
     */
    class LanServerList {
        val source = C_70802293.C_72180471()

        /** Returns all [LanServer]s if the list changed since the last check, otherwise `null`. */
        fun takeDirtyServers(): List<LanServer>? {
            // Returns null for an unchanged list, so callers can skip rebuilding their entries.
            if (!source.m_58239590()) return null

            source.m_49426099()

            return source.m_29206620().map {
                LanServer(it.m_50915178(), it.m_67501074())
            }
        }
    }

    class LanServerDetector(list: LanServerList) {
        /**
         * This wraps list.source itself, so the detector and the list share one source.
         */
        private val detector = C_70802293.C_70214551(list.source)

        fun start() = detector.start()
        fun interrupt() = detector.interrupt()
    }
}
