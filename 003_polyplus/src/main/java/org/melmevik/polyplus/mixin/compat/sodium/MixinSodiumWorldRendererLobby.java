/*
 * Filters what Sodium extracts for rendering block entities: after extraction fills the render
 * state, LobbyScene removes entries the lobby scene has not yet revealed.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.class_11658;
import net.minecraft.class_4184;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public class MixinSodiumWorldRendererLobby {
	// After Sodium has extracted the block entities, drop those the lobby
	// scene has not revealed yet.
	@Inject(method = "extractBlockEntities", at = @At("TAIL"), remap = false, require = 0, expect = 0)
	private void polyplus$hideUnrevealedBlockEntities(class_4184 camera, float tickDelta, Long2ObjectMap<?> progression, class_11658 state, CallbackInfo ci) {
		// Outside lobby terrain, every extracted block entity is kept.
		if (LobbyScene.terrainActive()) {
			// The state's field_62646 is handed to LobbyScene, which does the hiding itself.
			LobbyScene.hideUnrevealedBlockEntities(state.field_62646);
		}
	}
}
