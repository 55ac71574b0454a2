// Stand-in for the Capes mod's player handler (another mod, not served): one per player whose cape Capes
// was asked to load, with the cape it found and the source it came from. Capes asks its cape sources'
// servers (OptiFine's and the others'), which this machine lacks, so a load finds none and the handler
// stays without a cape.
package me.cael.capes.handler

import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import me.cael.capes.CapeType
import net.minecraft.resources.Identifier

class PlayerHandler(val profile: GameProfile) {
    var hasCape = false
    var cape: Identifier? = null
    var capeType = CapeType.MINECRAFT

    companion object {
        val instances = ConcurrentHashMap<UUID, PlayerHandler>()

        fun onLoadTexture(profile: GameProfile) {
            instances.getOrPut(profile.id) { PlayerHandler(profile) }
        }
    }
}
