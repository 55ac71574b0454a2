// Stand-in for Minecraft's LevelResource (host class, not rebuilt): a place inside a world's save folder.
package net.minecraft.world.level.storage

class LevelResource private constructor(val id: String) {
    companion object {
        /** The save folder itself. */
        @JvmField
        val ROOT = LevelResource(".")

        @JvmField
        val DATAPACK_DIR = LevelResource("datapacks")
        @JvmField
        val LEVEL_DATA_FILE = LevelResource("level.dat")
        @JvmField
        val ICON_FILE = LevelResource("icon.png")

        /** Intermediary name of [ROOT]. */
        @JvmField
        val field_24188 = ROOT
    }
}
