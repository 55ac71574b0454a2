// Stand-in for Distant Horizons' world on a server the client joined (another mod, not served): its data of
// each level, loaded on first use and looked up after. The listed MixinDhClientWorlds' head hook runs first
// in both, as in the merged class, and may hand back no level.
package com.seibel.distanthorizons.core.world

import com.seibel.distanthorizons.core.level.DhClientLevel
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.compat.distanthorizons.MixinDhClientWorlds
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class DhClientWorld {
    private val merged = object : MixinDhClientWorlds() {}

    /** The levels loaded, by the game level each wraps. */
    val levels: MutableMap<Any?, DhClientLevel> = HashMap()

    fun getOrLoadLevel(level: ILevelWrapper): DhClientLevel? =
        if (held(level, "getOrLoadLevel")) null else levels.getOrPut(level.wrappedMcObject) { DhClientLevel(level) }

    fun getLevel(level: ILevelWrapper): DhClientLevel? = if (held(level, "getLevel")) null else levels[level.wrappedMcObject]

    private fun held(level: ILevelWrapper, method: String): Boolean =
        CallbackInfoReturnable<Any?>(method, true).also { MixinHandlers.call(merged, "polyplus\$noLobbyLevel", level, it) }.isCancelled
}
