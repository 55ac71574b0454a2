/*
 * Empty mixin on the Distant Horizons vanilla fog mixin class; it has no members.
 */
package org.melmevik.polyplus.mixin.compat.distanthorizons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com/seibel/distanthorizons/common/commonMixins/MixinVanillaFogCommon", remap = false)
public abstract class MixinDhVanillaFog {
}
