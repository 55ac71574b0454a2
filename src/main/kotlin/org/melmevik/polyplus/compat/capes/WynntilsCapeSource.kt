/*
 * Exposes Wynntils as a view-only cape provider: availability and the per-player check go to
 * WynntilsCapes, and capeFor turns a target id into a player and answers only Below or None, never
 * a texture.
 */
package org.melmevik.polyplus.compat.capes

import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSource
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier
import net.minecraft.class_310

/**
 * Wynntils capes as a view-only source: we only report where Wynntils draws a cape.
 */
object WynntilsCapeSource : CapeSource {
    override val provider = CapeProvider.WYNNTILS

    override val tier = CapeTier.VIEW_ONLY

    override fun available(): Boolean = WynntilsCapes.available()

    override fun capeFor(target: CapeTarget): CapeLook {
        // If field_1687 is null or the id names no player in it, there is no Wynntils cape to
        // report, so None is returned.
        val level = class_310.method_1551().field_1687 ?: return CapeLook.None
        val player = level.method_18470(target.id) ?: return CapeLook.None
        // Wynntils draws its own cape on this player.
        return if (WynntilsCapes.drawsCape(player)) CapeLook.Below else CapeLook.None
    }
}
