// Stand-in for Minecraft's render types (host class, not rebuilt; no renderer): a named draw state with its
// texture and whether it blends; one instance per kind and texture.
package net.minecraft.client.renderer

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.Identifier

open class RenderType(val name: String, val texture: Identifier?, val translucent: Boolean) {
    override fun toString(): String = "RenderType[$name:$texture]"

    /** The state a custom type is made of. */
    class CompositeState(val texture: Identifier?, val outline: Boolean) {
        class Builder {
            private var texture: Identifier? = null

            fun setTextureState(shard: RenderStateShard.TextureStateShard): Builder = apply { texture = shard.texture }
            fun createCompositeState(outline: Boolean): CompositeState = CompositeState(texture, outline)

            /** Intermediary names: setTextureState, createCompositeState. */
            fun method_34577(shard: RenderStateShard.TextureStateShard): Builder = setTextureState(shard)
            fun method_23617(outline: Boolean): CompositeState = createCompositeState(outline)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()

            /** Intermediary name of [builder]. */
            @JvmStatic
            fun method_23598(): Builder = builder()
        }
    }

    companion object {
        private val types = ConcurrentHashMap<String, RenderType>()

        private fun of(kind: String, texture: Identifier, translucent: Boolean) =
            types.computeIfAbsent("$kind/$texture") { RenderType(kind, texture, translucent) }

        @JvmStatic
        fun entityCutoutNoCull(texture: Identifier): RenderType = of("entity_cutout_no_cull", texture, false)

        @JvmStatic
        fun entityTranslucent(texture: Identifier): RenderType = of("entity_translucent", texture, true)

        /** A custom type drawn with [pipeline] in [state]; one sorted on upload is a blending one. */
        @JvmStatic
        fun create(
            name: String, bufferSize: Int, affectsCrumbling: Boolean, sortOnUpload: Boolean,
            pipeline: com.mojang.renderpearl.api.pipeline.RenderPipeline, state: CompositeState,
        ): RenderType = RenderType(name, state.texture, sortOnUpload)

        /** Intermediary name of [create]. */
        @JvmStatic
        fun method_24049(
            name: String, bufferSize: Int, affectsCrumbling: Boolean, sortOnUpload: Boolean,
            pipeline: com.mojang.renderpearl.api.pipeline.RenderPipeline, state: CompositeState,
        ): RenderType = create(name, bufferSize, affectsCrumbling, sortOnUpload, pipeline, state)

        /** Intermediary names: entityCutoutNoCull, entityTranslucent. */
        /** A render type named [name] drawn as [setup] says (its first texture is the one it shows). */
        @JvmStatic
        fun create(name: String, setup: net.minecraft.client.renderer.rendertype.RenderSetup): RenderType =
            RenderType(name, setup.textures.values.firstOrNull(), true)

        @JvmStatic
        fun method_23578(texture: Identifier): RenderType = entityCutoutNoCull(texture)

        @JvmStatic
        fun method_23580(texture: Identifier): RenderType = entityTranslucent(texture)

        /** Intermediary names of text ([RenderTypes.text][net.minecraft.client.renderer.rendertype.RenderTypes.text]) and textBackground. */
        @JvmStatic
        fun method_23028(texture: Identifier): RenderType = net.minecraft.client.renderer.rendertype.RenderTypes.text(texture)

        @JvmStatic
        fun method_49045(): RenderType = net.minecraft.client.renderer.rendertype.RenderTypes.textBackground()

        /** Intermediary name of [CompositeState], reached as `class_1921.class_4688`. */
        val class_4688: CompositeState.Companion get() = CompositeState
    }
}
