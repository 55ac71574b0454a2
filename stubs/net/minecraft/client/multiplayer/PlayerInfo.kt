// Stand-in for Minecraft's tab-list entry (host class, not rebuilt): a player on the server, with
// the round trip time the server reports for them.
package net.minecraft.client.multiplayer

import com.mojang.authlib.GameProfile

class PlayerInfo(val profile: GameProfile, var latency: Int = 0) {
    /** Intermediary name of getProfile. */
    fun method_2966(): GameProfile = profile
}
