/*
 * Decides a wearer's nameplate badge placement and whether a badge is shown. Placement checks
 * cosmetic visibility, resolves the wearer's equip and then asks the current draw source.
 */
package org.melmevik.polyplus.client.nameplate

import org.melmevik.polyplus.client.PolyPlusBadge
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawSources
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import java.util.UUID

object NameplateBadges {
    const val NONE = -1
    const val RESERVE = 0
    const val CARRIED = 1
    const val PLACED = 2

    @JvmStatic
    fun placement(wearer: UUID): Int {
        if (!PolyPlusCosmeticsConfig.isVisible(BodySlot.Nameplate, wearer)) return NONE
        val equip = NameplateWearers.resolve(wearer) ?: return NONE
        // If the draw source throws a RuntimeException, placement falls back to NONE so the
        // exception never reaches the caller.
        return try {
            NameplateDrawSources.current.badgePlacement(equip)
        } catch (_: RuntimeException) {
            NONE
        }
    }

    @JvmStatic
    fun shown(wearer: UUID): Boolean = PolyPlusBadge.shouldBadge(wearer)
}
