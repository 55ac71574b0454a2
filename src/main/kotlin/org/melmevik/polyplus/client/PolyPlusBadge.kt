package org.melmevik.polyplus.client

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import java.util.UUID

/**
 * The PolyPlus badge beside the names of players who use PolyPlus (the backend tells who does, see
 * [CosmeticCatalog.isPolyPlusUser]). The badge is a glyph of its own font (assets/polyplus/font/badge.json,
 * the pin at textures/nameplate/badge.png), followed by a spacing glyph of the gap font, so that the
 * name tag code can find both by their fonts.
 */
object PolyPlusBadge {
    val badgeIcon: Component = Component.literal("\uE000").setStyle(Style.EMPTY.withFont(Identifier.fromNamespaceAndPath("polyplus", "badge")))

    val badgeGap: Component = Component.literal(" ").setStyle(Style.EMPTY.withFont(Identifier.fromNamespaceAndPath("polyplus", "badge_gap")))

    @JvmStatic
    fun shouldBadge(player: UUID): Boolean = CosmeticCatalog.isPolyPlusUser(player)

    /** [name] with the badge and its gap in front when [player] uses PolyPlus; [name] itself otherwise. */
    @JvmStatic
    fun decorate(name: Component, player: UUID): Component =
        if (shouldBadge(player)) Component.empty().append(badgeIcon).append(badgeGap).append(name) else name
}
