/*
 * Calls a SimplePreparableReloadListener's prepare and apply phases directly, in that order.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes a {@link SimplePreparableReloadListener}'s prepare and apply phases. */
@Mixin(SimplePreparableReloadListener.class)
public interface SimplePreparableReloadListenerInvoker {
    @Invoker("prepare")
    Object polyplus$prepare(ResourceManager manager, ProfilerFiller profiler);

    /**
     * preparations must be the value that prepare returned on this same listener. Because the type
     * is Object, a wrong value still compiles.
     */
    @Invoker("apply")
    void polyplus$apply(Object preparations, ResourceManager manager, ProfilerFiller profiler);
}
