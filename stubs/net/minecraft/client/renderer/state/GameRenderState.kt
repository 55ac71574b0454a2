// Stand-in for Minecraft's extracted frame state (host class, not rebuilt): the level's and the
// lightmap's state, whether the level is drawn and the post effects asked for this frame.
package net.minecraft.client.renderer.state

import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.resources.Identifier

class GameRenderState {
    @JvmField val levelRenderState = LevelRenderState()
    @JvmField val lightmapRenderState = LightmapRenderState()
    @JvmField var shouldRenderLevel = false
    @JvmField val requestedPostEffects: MutableSet<Identifier> = LinkedHashSet()
}
