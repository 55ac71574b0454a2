/*
 * Builds one shared additive pipeline on first use, then one class_1921 per texture from that
 * pipeline and a texture state. Each result is cached, so repeated calls for a texture return the
 * same instance.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.vertex.VertexFormat

import net.minecraft.class_10799
import net.minecraft.class_1921
import net.minecraft.class_290
import net.minecraft.class_2960
import net.minecraft.class_4668

/**
 * Additive, emissive render types for effect cosmetics, one per texture and cached.
 */
internal object AdditiveEffectTypes {
    private const val NAMESPACE = "polyplus"
    private const val NAME = "polyplus_effect_additive"

    /**
     * Only get fills this map and nothing removes entries, so it grows by one per distinct
     * texture.
     */
    private val types = HashMap<class_2960, class_1921>()

    /**
     * Built on first use rather than when the object loads, then shared by every cached entry.
     */
    private val pipeline: RenderPipeline by lazy {
        RenderPipeline.builder(class_10799.field_60127)
            .withLocation(class_2960.method_60655(NAMESPACE, "pipeline/effect_additive"))
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withShaderDefine("EMISSIVE")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withSampler("Sampler0")
            // Additive blend, without depth write.
            .withBlend(BlendFunction.LIGHTNING)
            .withDepthWrite(false)
            .withCull(false)
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .build()
    }

    /**
     * The builder below runs only on the first request for each texture.
     */
    fun get(texture: class_2960): class_1921 = types.getOrPut(texture) {
        val state = class_1921.class_4688.method_23598()
            .method_34577(class_4668.class_4683(texture, false))
            .method_23617(false)

        // Every entry shares NAME and pipeline, so the texture in state is the only thing that
        // differs.
        class_1921.method_24049(NAME, BUFFER_SIZE, false, true, pipeline, state)
    }

    private const val BUFFER_SIZE = 1536
}
