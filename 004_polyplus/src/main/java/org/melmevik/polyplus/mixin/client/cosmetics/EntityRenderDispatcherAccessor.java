/*
 * Lets other code read the private map of C_32232284 that keys renderer instances by entity class,
 * through a Mixin-generated accessor; the interface holds no state of its own.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import java.util.Map;

import net.minecraft.unmapped.C_32232284;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_53593123;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the entity render dispatcher's entity class -> renderer map.
 */
@Mixin(C_32232284.class)
public interface EntityRenderDispatcherAccessor {
    @Accessor("f_02688189")
    Map<Class<? extends C_42232651>, C_53593123<? extends C_42232651>> polyplus$renderers();
}
