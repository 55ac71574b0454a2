// Stand-in for Minecraft's feature flags (host class, not rebuilt): the vanilla set, and whether a
// set turns on anything beyond it (an experiment).
package net.minecraft.world.flag

object FeatureFlags {
    @JvmField
    val VANILLA_SET = FeatureFlagSet(setOf("vanilla"))

    @JvmField
    val DEFAULT_FLAGS = VANILLA_SET

    /** The experiment that lets minecarts turn the rider (off in the vanilla set). */
    const val MINECART_IMPROVEMENTS = "minecart_improvements"

    @JvmStatic
    fun isExperimental(set: FeatureFlagSet): Boolean = !VANILLA_SET.flags.containsAll(set.flags)
}
