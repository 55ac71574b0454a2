/*
 * Empty mixin on the Compose GlHost class; it adds no members or injections.
 */
package org.melmevik.polyplus.mixin.compat.oneconfig;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "org.melmevik.oneconfig.internal.ui.compose.GlHost", remap = false)
public class MixinGlHost {
}
