/*
 * Declares an empty mixin on Sodium's ShaderChunkRenderer, adding no fields, methods or
 * injections.
 */
package org.melmevik.polyplus.mixin.compat.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer", remap = false)
public abstract class MixinShaderChunkRendererPipelineLobby {

}
