/*
 * Draws a player's equipped cosmetics as a render layer. It returns early when nothing is
 * equipped. Otherwise it gathers light, a fresh pose stack, the renderer's model, the particle
 * tint and chestplate state. It then hands these, with the set of hidden slots, to
 * CosmeticRenderer.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.unmapped.C_19880201
import net.minecraft.unmapped.C_23527099
import net.minecraft.unmapped.C_34859172
import net.minecraft.unmapped.C_42232651
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.render.PlayerRenderContext
import org.melmevik.polyplus.client.render.PoseStack

/**
 * Player render layer that draws the cosmetics equipped on the player, read from the
 * per-player [PlayerCosmeticsAccess] equipment.
 */
class CosmeticRenderLayer(
    private val renderer: C_34859172,
) : C_19880201<C_23527099> {
    override fun m_88635831(): Boolean = true

    override fun m_90564419(
        player: C_23527099,
        walkAnimationProgress: Float,
        walkAnimationSpeed: Float,
        tickDelta: Float,
        bob: Float,
        yaw: Float,
        pitch: Float,
        scale: Float
    ) {
        val equipment = (player as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`()
        // Returning here skips building the render context and hidden-slot set for players with no
        // cosmetics.
        if (equipment.equipped().isEmpty()) return

        val renderContext = PlayerRenderContext.from(player, tickDelta, walkAnimationSpeed, bob)
        // Uses packed light 0xF000F0 when m_52552341 is true, otherwise the value m_81920515 gives
        // for tickDelta.
        val light = if ((player as C_42232651).m_52552341()) 0xF000F0 else player.m_81920515(tickDelta)
        val poseStack = PoseStack()
        val model = renderer.m_01101980()
        val particleColor = CosmeticCatalog.getParticleColor((player as C_42232651).m_90846921())
        // CosmeticRenderer uses this flag to push Backpack cosmetics outwards by 3/32.
        val hasChestplate = player.m_37372558(CHEST) != null
        CosmeticRenderer.render(poseStack, light, renderContext, model, equipment, particleColor, hasChestplate, hiddenSlotsFor(player))
    }

    /**
     * Starts from every slot the config marks not visible for this player. For example, with a
     * helmet worn and hideHeadCosmeticsWithHelmet on, Hat is added even if its config says
     * visible.
     */
    private fun hiddenSlotsFor(player: C_23527099): Set<BodySlot> {
        val hidden = BodySlot.entries
            .filterTo(mutableSetOf()) { slot -> !PolyPlusCosmeticsConfig.isVisible(slot, player.m_90846921()) }
        if (PolyPlusCosmeticsConfig.hideHeadCosmeticsWithHelmet &&
            player.m_37372558(HEAD) != null
        ) {
            hidden.add(BodySlot.Hat)
        }
        if (PolyPlusCosmeticsConfig.hideFeetCosmeticsWithBoots &&
            player.m_37372558(FEET) != null
        ) {
            hidden.add(BodySlot.Boots)
        }
        return hidden
    }

    private companion object {
        // Armor slot indices
        const val FEET = 0
        const val CHEST = 2
        const val HEAD = 3
    }
}
