/*
 * Returns a player's skin value with a cape swapped in and, when a stale local skin is overridden,
 * the override skin applied. Each step keeps a single-entry cache, so repeated calls with
 * unchanged inputs return the same object. `cape` records the profile and original skin before
 * calling `capes.resolve`, which receives this object as the `VanillaCapeLookup`, so the
 * vanilla-cape callback reads them and may set `vanilla` before the cache check.
 */
package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import net.minecraft.class_8685
import org.melmevik.polyplus.client.cosmetics.access.VanillaCapeLookup
import org.melmevik.polyplus.client.cosmetics.capes.CapeCache
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import java.util.UUID

class PlayerSkinCache(val capes: CapeCache = CapeCache()) : VanillaCapeLookup {
    private var profile: GameProfile? = null
    private var original: class_8685? = null
    private var vanilla: class_8685? = null
    private var built: Built? = null
    private var last: Entry? = null

    /** Cached [original] with this player's cape and, where a stale local skin is overridden, the override skin. */
    fun apply(playerId: UUID, profile: GameProfile, original: class_8685): class_8685 {
        val caped = cape(playerId, profile, original)
        val override = LocalSkinOverride.forPlayer(playerId)
            ?.takeIf { MojangSkinService.isStaleLocalSkin(playerId, bodyId(original)) }
            ?: return caped
        val hit = last
        // Reuse requires the identical caped object, so any cape rebuild invalidates this entry
        // even when the override is equal.
        if (hit != null && hit.caped === caped && hit.skin == override) return hit.result
        return LocalSkinOverride.withSkin(caped, override).also { last = Entry(caped, override, it) }
    }

    /** [original] with this player's cape swapped in, cached per base skin, look and vanilla source. */
    fun cape(playerId: UUID, profile: GameProfile, original: class_8685): class_8685 {
        // Stored before resolving because `polyplus$vanillaCape` reads both fields and may be
        // called back during `resolve`.
        this.profile = profile
        this.original = original
        val look = capes.resolve(playerId, profile.name, CapeResolver.namespaceOf(original), this)
        // With `Below` the original passes through unchanged and the cached `built` entry is kept.
        if (look == CapeLook.Below) return original

        val hit = built
        // `vanilla` is compared by identity, so a newly fetched vanilla skin from the callback
        // forces a rebuild.
        if (hit != null && hit.look == look && hit.vanilla === vanilla && hit.sameBase(original)) return hit.result
        val source = vanilla
        val result = CapeResolver.build(original, look, source)
        built = Built(look, original, CapeResolver.bodyOf(original), source, result)
        return result
    }

    /** Vanilla cape of the last seen profile; remembers the vanilla skin it came from. */
    override fun `polyplus$vanillaCape`(): Any? {
        val base = original ?: return null
        // When the current skin has no cape, return without refreshing `vanilla`.
        CapeResolver.capeOf(base) ?: return null
        val current = profile ?: return null
        val source = CapeResolver.vanillaSkin(current)
        vanilla = source
        return source?.let { CapeResolver.capeOf(it) }
    }

    private fun bodyId(skin: class_8685): String = skin.comp_1626().toString()

    private class Entry(val caped: class_8685, val skin: PreviewSkin, val result: class_8685)

    private class Built(
        val look: CapeLook,
        val original: class_8685,
        val body: Any,
        val vanilla: class_8685?,
        val result: class_8685,
    ) {
        // Matches the identical skin, or an equal body whose `comp_1629` and `comp_1630` are the
        // same objects.
        fun sameBase(skin: class_8685) =
            original === skin || (body == CapeResolver.bodyOf(skin)
                && original.comp_1629() === skin.comp_1629()
                && original.comp_1630() === skin.comp_1630())
    }
}
