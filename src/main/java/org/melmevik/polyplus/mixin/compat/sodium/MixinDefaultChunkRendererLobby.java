/*
 * Declares an empty mixin on Sodium's DefaultChunkRenderer, adding no members or injections.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public class MixinDefaultChunkRendererLobby {
}
