// Stand-in for the game's launch settings (host class, not rebuilt): only the quick-play part, which the lobby's
// MixinMinecraft reads at the game's construction. The stand-in launcher takes no launch arguments, so it never asks
// for quick play.
package net.minecraft.client.main

class GameConfig {
    @JvmField
    val quickPlay = QuickPlayData()

    /** Intermediary name of [quickPlay]. */
    @JvmField
    val field_44553 = quickPlay

    /** The world, server or realm that quick play joins at launch; none is named here. */
    class QuickPlayData {
        fun isEnabled(): Boolean = false

        /** Intermediary name of [isEnabled]. */
        fun method_51257(): Boolean = isEnabled()
    }
}
