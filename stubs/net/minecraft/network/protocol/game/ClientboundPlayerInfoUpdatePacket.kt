// Stand-in for Minecraft's player-list update packet (host record, not rebuilt): what changed (the actions)
// for which listed players (the entries).
package net.minecraft.network.protocol.game

import com.mojang.authlib.GameProfile
import java.util.EnumSet
import java.util.UUID
import net.minecraft.network.protocol.Packet

class ClientboundPlayerInfoUpdatePacket(private val actions: EnumSet<Action>, private val entries: List<Entry>) : Packet<Any> {
    enum class Action { ADD_PLAYER }

    /** One listed player: its id, its profile (sent when it is added) and its round trip time. */
    class Entry(private val profileId: UUID, val profile: GameProfile?, val latency: Int = 0) {
        fun profileId(): UUID = profileId
    }

    fun actions(): EnumSet<Action> = actions
    fun entries(): List<Entry> = entries

    /** Intermediary names of [actions] and [entries]. */
    fun method_46327(): EnumSet<Action> = actions()
    fun method_46329(): List<Entry> = entries()
}
