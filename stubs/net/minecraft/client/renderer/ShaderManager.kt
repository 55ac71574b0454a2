// Stand-in for Minecraft's shader manager (host class, not rebuilt; no GPU here): looks post-effect
// chains up by id. No shader is ever compiled here, so there is none and callers keep to their fallbacks.
package net.minecraft.client.renderer

import net.minecraft.resources.Identifier

class ShaderManager {
    fun getPostChain(id: Identifier, targets: Set<Identifier>): PostChain? = null

    /** Intermediary name of [getPostChain]. */
    fun method_62941(id: Identifier, targets: Set<Identifier>): PostChain? = getPostChain(id, targets)

    companion object {
        /** The shader include files the resources hold, by id; the stand-in's resources list none. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun listAllIncludes(resources: net.minecraft.server.packs.resources.ResourceManager):
            Map<Identifier, com.mojang.renderpearl.api.pipeline.ShaderSource.CachedIncludeSource> = emptyMap()
    }
}
