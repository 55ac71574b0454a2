// Stand-in for Minecraft's LevelResource (host class, not rebuilt): a place inside a world's save folder.
package net.minecraft.world.level.storage

class LevelResource private constructor(val id: String) {
    companion object {
        /** The save folder itself. */
        @JvmField
        val ROOT = LevelResource(".")

        /** Intermediary name of [ROOT]. */
        @JvmField
        val field_24188 = ROOT
    }
}
