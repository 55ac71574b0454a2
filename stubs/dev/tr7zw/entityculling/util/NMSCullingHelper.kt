// Stand-in for EntityCulling's helper over the game's entities (its place in current versions; another mod, not served):
// whether an entity is left out of culling, as the game draws it whatever its distance (its noCulling flag).
// The listed MixinNMSCullingHelper's head hook runs first, as in the merged class. Each level extraction
// asks it of the level's entities while EntityCulling is installed.
package dev.tr7zw.entityculling.util

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.world.entity.Entity
import org.melmevik.polyplus.mixin.compat.entityculling.MixinNMSCullingHelper
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object NMSCullingHelper {
    @JvmStatic
    fun ignoresCulling(entity: Entity): Boolean {
        val head = CallbackInfoReturnable<Boolean>("ignoresCulling", true)
        MixinHandlers.callStatic(MixinNMSCullingHelper::class.java, "polyplus\$keepLobbyEntities", head)
        return if (head.isCancelled) head.returnValue else entity.noCulling
    }
}
