/*
 * Empty mixin on the Distant Horizons ClientApi class, so it adds nothing there.
 */
package org.melmevik.polyplus.mixin.compat.distanthorizons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com/seibel/distanthorizons/core/api/internal/ClientApi", remap = false)
public abstract class MixinDhClientApi {
}
