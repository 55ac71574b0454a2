// Stand-in for Minecraft's two-step reload listener (host class, not rebuilt): prepares its data off
// the main thread, then applies it on the main thread.
package net.minecraft.server.packs.resources

import net.minecraft.util.profiling.ProfilerFiller

abstract class SimplePreparableReloadListener<T> {
    protected abstract fun prepare(manager: ResourceManager, profiler: ProfilerFiller): T

    protected abstract fun apply(preparations: T, manager: ResourceManager, profiler: ProfilerFiller)
}
