/*
 * Reads the render distance limit a server has supplied, as stored on Options.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Options}'s server-supplied render distance limit. */
@SuppressWarnings("unused")
@Mixin(Options.class)
public interface OptionsAccessor {
    /**
     * Getter only, returning the stored int; the limit cannot be written through this interface.
     */
    @Accessor("serverRenderDistance")
    int polyplus$serverRenderDistance();
}
