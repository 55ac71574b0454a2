// Stand-in for Minecraft's chunk upgrade data (host class, not rebuilt): none is needed here.
package net.minecraft.world.level.chunk

class UpgradeData private constructor() {
    companion object {
        @JvmField val EMPTY = UpgradeData()
    }
}
