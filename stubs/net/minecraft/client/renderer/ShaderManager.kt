// Stand-in for Minecraft's shader manager (host class, not rebuilt; no GPU here): the shader sources
// pipelines compile from (each shader's file in the resources, Configs), and post-effect chains by id.
// No post chain compiles here, so there is none: a post effect whose config the resources hold fails to
// compile, and the failure asks for the game's recovery (MixinShaderManagerLobby keeps the packs for the
// lobby's own effects); one with no config is simply absent. Callers keep to their fallbacks.
package net.minecraft.client.renderer

import com.mojang.renderpearl.api.pipeline.ShaderSource
import com.mojang.renderpearl.api.pipeline.ShaderType
import net.minecraft.client.Minecraft
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.resources.ResourceManager

class ShaderManager {
    /** Where pipelines read their shaders: the game's resources as they are now. */
    fun shaderSource(): ShaderSource = Configs(Minecraft.getInstance().resourceManager)

    /** The loaded shader sources: a shader's text is its file's (shaders/<path>.vsh or .fsh); includes are none. */
    class Configs(private val resources: ResourceManager) : ShaderSource {
        override fun getShader(id: Identifier, type: ShaderType): String? =
            resources.getResource(type.idConverter().idToFile(id)).orElse(null)?.openAsReader()?.use { it.readText() }

        override fun getInclude(id: Identifier): ShaderSource.CachedIncludeSource? = null

        override fun close() {}
    }

    fun getPostChain(id: Identifier, targets: Set<Identifier>): PostChain? {
        val config = Identifier.fromNamespaceAndPath(id.namespace, "post_effect/${id.path}.json")
        if (Minecraft.getInstance().resourceManager.getResource(config).isEmpty) return null
        // Its passes would compile on the GPU, which this host lacks: the compile fails, as a broken shader's does in the game.
        tryTriggerRecovery(CompilationException("No GPU to compile post effect $id"))
        return null
    }

    /** Intermediary name of [getPostChain]. */
    fun method_62941(id: Identifier, targets: Set<Identifier>): PostChain? = getPostChain(id, targets)

    /** The game reloads without the resource packs whose shaders broke; no pack ships shaders here, so there is nothing to drop. */
    fun tryTriggerRecovery(e: Exception) {}

    class CompilationException(message: String) : Exception(message)

    companion object {
        /** The shader include files the resources hold, by id; the stand-in's resources list none. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun listAllIncludes(resources: net.minecraft.server.packs.resources.ResourceManager):
            Map<Identifier, com.mojang.renderpearl.api.pipeline.ShaderSource.CachedIncludeSource> = emptyMap()
    }
}
