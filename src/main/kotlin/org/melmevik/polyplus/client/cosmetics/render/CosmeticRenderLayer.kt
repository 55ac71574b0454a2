/*
 * Renders cosmetics for a player render state as a layer of the player renderer. The draw method
 * resolves the player from field_53528, takes the preview equipment if PlayerPreviewRenderer
 * supplies it, and otherwise the player's own equipment. It then derives a wearer id and passes
 * everything to CosmeticRenderer.render with the particle colour, chestplate state and hidden
 * slots. When PreviewTryOn has a lobby try-on for the player, the same steps run inside a scope
 * set on PreviewTryOn and restored in finally.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_10055
import net.minecraft.class_3883
import net.minecraft.class_3887
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_591
import org.melmevik.polyplus.client.cosmetics.sets.BonusEffects
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewRenderer
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn

/**
 * Draws the equipped cosmetics of a player, or of a previewed wearer, on top of the player model.
 */
class CosmeticRenderLayer(
    renderer: class_3883<class_10055, class_591>,
) : class_3887<class_10055, class_591>(renderer) {

    /**
     * Both branches compute equipment and render in the same way; the try-on branch differs only
     * in that PreviewTryOn.scoped and scopeThread hold the try-on while it runs.
     */
    override fun method_4199(
        poseStack: class_4587,
        bufferSource: class_4597,
        lightCoords: Int,
        state: class_10055,
        yRot: Float,
        xRot: Float,
    ) {
        // The player this state was extracted from, if any.
        val player = playerFor(state.field_53528)

        // A lobby try-on is scoped to this thread for the duration of the render, then the previous
        // scope is restored.
        val tryOn = PreviewTryOn.lobbyTryOn(player)
        if (tryOn != null) {
            val previous = PreviewTryOn.scoped
            val previousThread = PreviewTryOn.scopeThread
            PreviewTryOn.scopeThread = Thread.currentThread()
            PreviewTryOn.scoped = tryOn
            try {
                val preview = PlayerPreviewRenderer.previewEquipment(state.field_53528)
                val equipment = preview ?: cosmeticEquipmentOf(player)
                // Returns inside try still pass through finally, so the previous scope is restored
                // on every early exit.
                if (equipment == null) return
                // A preview wearer's id comes from the state alone, while a real wearer needs the
                // player, and the method returns without one.
                val wearerId = if (preview != null) CosmeticWearers.previewWearerId(state.field_53528)
                               else CosmeticWearers.wearerId((player ?: return).method_5667())
                if (preview == null) CosmeticEquips.seen(wearerId)
                if (equipment.equipped().isEmpty()) {
                    // Here player?.method_5667() lets a preview with no player still query
                    // BonusEffects, passing null.
                    if (!BonusEffects.active(player?.method_5667(), preview != null)) return
                }
                CosmeticRenderer.render(
                    poseStack, bufferSource, lightCoords, state, method_17165(), equipment,
                    particleColor = resolveParticleColor(state.field_53528, isPreviewWearer = preview != null, player = player),
                    chestplateEquipped = resolveChestplateEquipped(player),
                    hiddenSlots = hiddenSlotsFor(player, equipment),
                    wearer = wearerId,
                    preview = preview != null,
                )
            } finally {
                PreviewTryOn.scoped = previous
                PreviewTryOn.scopeThread = previousThread
            }
            // This return keeps the plain path below from rendering the same wearer a second time.
            return
        }

        val preview = PlayerPreviewRenderer.previewEquipment(state.field_53528)
        val equipment = preview ?: cosmeticEquipmentOf(player)
        // Without equipment from either source there is nothing to draw, and no wearer is marked
        // as seen.
        if (equipment == null) {
            return
        }

        val wearerId = if (preview != null) {
            CosmeticWearers.previewWearerId(state.field_53528)
        } else {
            CosmeticWearers.wearerId((player ?: return).method_5667())
        }
        // Only real wearers are marked as seen, not previewed ones.
        if (preview == null) CosmeticEquips.seen(wearerId)
        // With nothing equipped, rendering goes on only while bonus effects are active.
        if (equipment.equipped().isEmpty()) {
            if (!BonusEffects.active(player?.method_5667(), preview != null)) return
        }
        // The particle colour, chestplate state and hidden slots are resolved anew on every render
        // call; hiddenSlots depends on both the player and the chosen equipment.
        CosmeticRenderer.render(
            poseStack, bufferSource, lightCoords, state, method_17165(), equipment,
            particleColor = resolveParticleColor(state.field_53528, isPreviewWearer = preview != null, player = player),
            chestplateEquipped = resolveChestplateEquipped(player),
            hiddenSlots = hiddenSlotsFor(player, equipment),
            wearer = wearerId,
            preview = preview != null,
        )
    }
}
