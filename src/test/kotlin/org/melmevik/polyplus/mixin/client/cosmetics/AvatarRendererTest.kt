/*
 * Lets the real AvatarRenderer fill a render state for a crouching local player in a loaded client
 * level. It then calls MixinAvatarRenderer's two handlers as they run after extraction. The check
 * is that the state now carries the player's own emote controller and a raised sneak flag. The
 * shared game instance has its level unloaded in finally.
 */
package org.melmevik.polyplus.mixin.client.cosmetics

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.player.AvatarRenderer
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Once the player renderer has filled a player's render state, its mixin binds the player's emote controller and this frame's signals into it. */
class AvatarRendererTest {
    @Test
    fun `a player's render state carries its emote controller and its sampled signals`() {
        // Reuses the running client once PolyPlusClient is initialized; otherwise starts one
        // through KnotClient.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val level = ClientLevel()
        minecraft.loadLevel(level, "test")
        try {
            // crouching = true is what IS_SNEAKING is expected to report below.
            val player = LocalPlayer(level, GameProfile(UUID.randomUUID(), "Steve")).apply { snapTo(0.5, 64.0, 0.5, 0f, 0f); crouching = true }
            level.addEntity(player)
            val renderer = AvatarRenderer(EntityRendererProvider.Context(), false)
            val state = renderer.createRenderState()
            renderer.extractRenderState(player, state, 1f)
            val mixin = MixinAvatarRenderer()
            // Each handler gets the player, the filled state and the same partial tick of 1, with
            // a cancellable CallbackInfo as the injection would pass.
            mixin.handler("polyplus\$bindEmoteState", player, state, 1f, CallbackInfo("handler", true))
            mixin.handler("polyplus\$extractSignals", player, state, 1f, CallbackInfo("handler", true))
            // The very same controller instance, not an equal copy.
            assertSame(player.`polyplus$emoteController`(), (state as AvatarEmoteRenderAccess).`polyplus$boundEmoteController`())
            assertTrue(PlayerSignals.of(state).flag(PlayerSignals.IS_SNEAKING), "the sneak signal of the frame")
        } finally {
            minecraft.loadLevel(null, "test")
        }
    }
}
