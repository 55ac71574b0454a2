// Stand-in for the game's shader source (renderpearl; host library, not rebuilt): where a pipeline's
// compile reads its shaders and their includes.
package com.mojang.renderpearl.api.pipeline

import net.minecraft.resources.Identifier

interface ShaderSource : AutoCloseable {
    fun getShader(id: Identifier, type: ShaderType): String?

    fun getInclude(id: Identifier): CachedIncludeSource?

    /** The text of one include file, read once. */
    class CachedIncludeSource(val text: String) : AutoCloseable {
        override fun close() {}
    }
}
