/*
 * Finds the cape texture that MinecraftCapes holds for a player, using reflection on that mod's
 * classes. The reflective handles are resolved once, on first use, and only when the mod is
 * loaded. Every reflective call runs through the shared hook, so a failure yields its fallback
 * value instead of an exception.
 */
package org.melmevik.polyplus.compat.capes

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.reflect.Field
import net.minecraft.class_2960
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSource
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.Reflect
import org.melmevik.polyplus.compat.ReflectiveHook

/** MinecraftCapes keeps its capes in a map from player id to a handler instance. */
internal object MinecraftCapesSource : CapeSource {
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/MinecraftCapes"))

    override val provider = CapeProvider.MINECRAFT_CAPES
    override val tier = CapeTier.SHOW_HIDE
    override val editUrl = "https://minecraftcapes.net"

    private class Access(val instances: Field, val location: MethodHandle, val visible: MethodHandle)

    /**
     * Resolved once on first access; stays null if the mod is absent or any class, field or method
     * lookup fails.
     */
    private val access: Access? by lazy {
        if (!Mods.loaded("minecraftcapes")) return@lazy null
        hook.attempt("MinecraftCapes changed, so PolyPlus can't place its capes in your cape order", fallback = null) {
            val players = checkNotNull(Reflect.find("net.minecraftcapes.player.PlayerHandler")) { "MinecraftCapes has no player handler" }
            val config = checkNotNull(Reflect.find("net.minecraftcapes.config.MinecraftCapesConfig")) { "MinecraftCapes has no config" }
            // A public lookup is enough here because both handles come from public methods found
            // with getMethod.
            val lookup = MethodHandles.publicLookup()
            Access(
                Reflect.declared(players, "instances"),
                lookup.unreflect(players.getMethod("getCapeLocation")),
                lookup.unreflect(config.getMethod("isCapeVisible")),
            )
        }
    }

    override fun available() = access != null && !hook.broken

    override fun capeFor(target: CapeTarget): CapeLook {
        // This case returns before any reflection, so it also works when MinecraftCapes is absent.
        if (target.below == provider) return CapeLook.Below
        val handles = access ?: return CapeLook.None
        if (hook.broken) return CapeLook.None
        return hook.attempt("Could not read a MinecraftCapes cape", fallback = CapeLook.None) {
            // The visibility handle is invoked without a receiver, so it is read as static; when
            // it is false, no player gets a cape.
            if (handles.visible.invoke() as Boolean) {
                // The instances field is read statically with get(null); a player with no handler
                // yields None.
                val handler = (handles.instances.get(null) as Map<*, *>)[target.id] ?: return CapeLook.None
                val texture = handles.location.invoke(handler) as class_2960?
                if (texture != null) CapeLook.Texture(texture, true) else CapeLook.None
            } else CapeLook.None
        }
    }
}
