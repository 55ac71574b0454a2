// Stand-in for Minecraft's packet helpers (host class, not rebuilt; 1.8.9's C_64074579): a play
// listener's handler first makes sure it runs on the game's thread. The stand-in host has no network
// thread (a server stand-in or a test calls the handlers on the game's thread), so nothing is handed over.
package net.minecraft.network.protocol

import java.util.concurrent.Executor
import net.minecraft.network.PacketListener

object PacketUtils {
    @JvmStatic
    fun ensureRunningOnSameThread(packet: Packet<*>, listener: PacketListener, executor: Executor) {}

    /** 1.8.9's hashed name of [ensureRunningOnSameThread]. */
    @JvmStatic
    fun m_11206230(packet: Packet<*>, listener: PacketListener, executor: Executor) = ensureRunningOnSameThread(packet, listener, executor)
}
