// Stand-in for Minecraft's section occlusion graph (host class, not rebuilt; no sections are drawn
// here): the graph of visible sections that an update rebuilds after it was invalidated.
package net.minecraft.client.renderer

import net.minecraft.client.Camera

class SectionOcclusionGraph {
    private var needsFullUpdate = true

    fun invalidate() {
        needsFullUpdate = true
    }

    /** Rebuilds the graph from [camera] when it was invalidated (an empty one: the stand-in loads no sections). */
    fun update(camera: Camera) {
        needsFullUpdate = false
    }
}
