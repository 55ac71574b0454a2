// Stand-in for Minecraft's set of enabled feature flags (host class, not rebuilt): flag names.
package net.minecraft.world.flag

class FeatureFlagSet(val flags: Set<String>) {
    operator fun contains(flag: String): Boolean = flag in flags

    override fun equals(other: Any?): Boolean = other is FeatureFlagSet && other.flags == flags

    override fun hashCode(): Int = flags.hashCode()
}
