// Stand-in for Minecraft's save data version (host record, not rebuilt).
package net.minecraft.world.level.storage

class DataVersion(val version: Int) {
    fun version(): Int = version
}
