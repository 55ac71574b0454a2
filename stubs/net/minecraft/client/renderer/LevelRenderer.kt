// Stand-in for Minecraft's world renderer (host class, not rebuilt; no GL here): there are no
// chunk sections to build, so none is ever pending.
package net.minecraft.client.renderer

class LevelRenderer {
    fun hasRenderedAllSections(): Boolean = true
}
