// Stand-in for Minecraft's submit node storage (host class, not rebuilt; no GPU here): collects the
// render states submitted for one frame, which a feature dispatcher then draws.
package net.minecraft.client.renderer

import net.minecraft.client.renderer.entity.state.EntityRenderState

class SubmitNodeStorage {
    val submitted = ArrayList<EntityRenderState>()
}
