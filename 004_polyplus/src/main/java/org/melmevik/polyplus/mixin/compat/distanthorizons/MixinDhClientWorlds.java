/*
 * Empty mixin aimed at both Distant Horizons client world classes; with no members it changes
 * nothing in either, and @Pseudo lets it load when they are absent.
 */
package org.melmevik.polyplus.mixin.compat.distanthorizons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = {
    "com/seibel/distanthorizons/core/world/DhClientWorld",
    "com/seibel/distanthorizons/core/world/DhClientServerWorld"
}, remap = false)
public abstract class MixinDhClientWorlds {
}
