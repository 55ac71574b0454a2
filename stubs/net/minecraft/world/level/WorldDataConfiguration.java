// Stand-in for Minecraft's world data configuration (host class, not rebuilt): its data packs and
// enabled features.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public record WorldDataConfiguration(DataPackConfig dataPacks, FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(DataPackConfig.DEFAULT, FeatureFlags.DEFAULT_FLAGS);

    /** Intermediary name of {@link #enabledFeatures}. */
    public FeatureFlagSet comp_1011() {
        return enabledFeatures;
    }
}
