// Stand-in for MinecraftCapes' settings (another mod, not served): whether capes are shown (on, as the mod
// starts).
package net.minecraftcapes.config;

public final class MinecraftCapesConfig {
    private static boolean capeVisible = true;

    private MinecraftCapesConfig() {
    }

    public static boolean isCapeVisible() {
        return capeVisible;
    }
}
