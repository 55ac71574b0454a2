/*
 * Targets GlHost by name without remapping, and declares no fields, methods or injectors.
 */
package org.melmevik.polyplus.mixin.compat.oneconfig;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "org.melmevik.compose.minecraft.render.gl.GlHost", remap = false)
public class MixinGlHost {
}
