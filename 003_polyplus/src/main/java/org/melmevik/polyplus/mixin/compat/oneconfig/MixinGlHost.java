/*
 * Declares an empty mixin on OneConfig's GlHost, adding no members.
 */
package org.melmevik.polyplus.mixin.compat.oneconfig;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "org.melmevik.oneconfig.internal.ui.compose.GlHost", remap = false)
public class MixinGlHost {
}
