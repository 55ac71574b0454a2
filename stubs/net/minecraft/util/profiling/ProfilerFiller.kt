// Stand-in for Minecraft's profiler (host interface, not rebuilt): named sections of work.
package net.minecraft.util.profiling

interface ProfilerFiller {
    fun push(name: String) {}

    fun pop() {}
}
