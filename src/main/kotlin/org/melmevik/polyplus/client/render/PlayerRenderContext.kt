package org.melmevik.polyplus.client.render

import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals

/**
 * What the cosmetic and emote renderers read about the player being drawn this frame: its signals, whether
 * it is invisible, and its age in ticks (with the partial tick).
 */
class PlayerRenderContext(
    val signals: PlayerSignalRecord,
    val isInvisible: Boolean,
    val ageInTicks: Float,
) {
    companion object {
        /** From a filled render state: the signals extracted into it, else neutral ones. */
        @JvmStatic
        fun from(state: AvatarRenderState): PlayerRenderContext =
            PlayerRenderContext(PlayerSignals.of(state), state.isInvisible, state.ageInTicks)

        /** From the player itself, where no render state is filled (the collection pass). */
        @JvmStatic
        fun from(player: AbstractClientPlayer, tickDelta: Float, walkAnimationSpeed: Float, bob: Float): PlayerRenderContext =
            PlayerRenderContext(PlayerSignals.sample(player, tickDelta), player.isInvisible(), player.tickCount + tickDelta)
    }
}
