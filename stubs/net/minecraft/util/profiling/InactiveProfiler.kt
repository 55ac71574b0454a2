// Stand-in for Minecraft's profiler that records nothing (host class, not rebuilt).
package net.minecraft.util.profiling

class InactiveProfiler private constructor() : ProfilerFiller {
    companion object {
        @JvmField val INSTANCE = InactiveProfiler()
    }
}
