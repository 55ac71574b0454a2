// Stand-in for Distant Horizons' world in singleplayer (another mod, not served): its data of each level,
// loaded on first use (no LOD is generated from the integrated server here). The listed MixinDhClientWorlds'
// head hook runs first, as in the merged class, and may hand back no level.
package com.seibel.distanthorizons.core.world

import com.seibel.distanthorizons.core.level.DhClientLevel
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.compat.distanthorizons.MixinDhClientWorlds
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class DhClientServerWorld {
    private val merged = object : MixinDhClientWorlds() {}

    /** The levels loaded, by the game level each wraps. */
    val levels: MutableMap<Any?, DhClientLevel> = HashMap()

    fun getOrLoadLevel(level: ILevelWrapper): DhClientLevel? {
        val head = CallbackInfoReturnable<Any?>("getOrLoadLevel", true)
        MixinHandlers.call(merged, "polyplus\$noLobbyLevel", level, head)
        return if (head.isCancelled) null else levels.getOrPut(level.wrappedMcObject) { DhClientLevel(level) }
    }
}
