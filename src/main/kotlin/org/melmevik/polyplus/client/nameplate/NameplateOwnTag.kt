/*
 * Decides whether mc's player gets a name tag when the original check said no. The entity must be
 * that player, NameplatePolyNametag must not be installed, thirdPerson must hold, no class_490 or
 * class_481 screen may be open, and the HUD must not be hidden. The nameplate must also be
 * visible, resolved and not failed in NameTagSupport.
 */
package org.melmevik.polyplus.client.nameplate

import net.minecraft.class_1309
import net.minecraft.class_270
import net.minecraft.class_310
import net.minecraft.class_481
import net.minecraft.class_490
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.gui.pausescreen.PausePlatform
import org.melmevik.polyplus.client.nameplate.render.NameTagSupport
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID

object NameplateOwnTag {
    /**
     * This is 32 squared, 1024, and it is compared with distanceSq only when method_21751 is true.
     */
    private const val DISCRETE_DISTANCE_SQ = 32.0 * 32.0

    @JvmStatic
    fun shows(original: Boolean, entity: class_1309, distanceSq: Double): Boolean {
        if (original) return true
        val mc = class_310.method_1551()
        val player = mc.field_1724 ?: return false
        if (entity !== player) return false
        if (NameplatePolyNametag.installed) return false
        if (!thirdPerson(mc) || inventoryOpen() || PausePlatform.hudHidden) return false
        val uuid = player.method_5667()
        if (!bound(uuid)) return false
        if (entity.method_21751() && distanceSq >= DISCRETE_DISTANCE_SQ) return false
        val visible = !entity.method_5756(player)
        // With no team, the tag needs visible and a false method_5782. With a team, field_1442
        // needs visible, field_1444 accepts method_1199 or visible, and any other value hides the
        // tag.
        val team = entity.method_5781() ?: return visible && !entity.method_5782()
        return when (team.method_1201()) {
            class_270.class_272.field_1442 -> visible
            class_270.class_272.field_1444 -> team.method_1199() || visible
            else -> false
        }
    }

    private fun bound(wearer: UUID): Boolean {
        if (!PolyPlusCosmeticsConfig.isVisible(BodySlot.Nameplate, wearer)) return false
        val equip = NameplateWearers.resolve(wearer) ?: return false
        return !NameTagSupport.failed(equip.bundle)
    }

    private fun thirdPerson(mc: class_310): Boolean = mc.field_1690.method_31044().method_31034().not()

    private fun inventoryOpen(): Boolean {
        val screen = ClientPlatform.currentScreen()
        return screen is class_490 || screen is class_481
    }
}
