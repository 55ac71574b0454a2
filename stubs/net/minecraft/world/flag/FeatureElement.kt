// Stand-in for Minecraft's feature-gated element (host interface, not rebuilt): a block or item
// that exists only while the feature flags it needs are on.
package net.minecraft.world.flag

interface FeatureElement {
    fun requiredFeatures(): FeatureFlagSet

    fun isEnabled(enabled: FeatureFlagSet): Boolean = enabled.flags.containsAll(requiredFeatures().flags)

    /** Intermediary name of [isEnabled]. */
    fun method_45382(enabled: FeatureFlagSet): Boolean = isEnabled(enabled)
}
