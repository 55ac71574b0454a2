// Stand-in for Minecraft's table of render pipelines (host class, not rebuilt; no GPU here): the
// pipelines and snippets that the mod's code names, as descriptions only.
package net.minecraft.client.renderer

import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.resources.Identifier

object RenderPipelines {
    /** Matrices, fog and light directions: what entity-style pipelines build on. */
    @JvmField
    val MATRICES_FOG_LIGHT_DIR_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder().buildSnippet()

    /** Matrices and fog: what world-space pipelines build on. */
    @JvmField
    val MATRICES_FOG_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder().buildSnippet()

    /** Text drawn in the world (name tags): its shaders and glyph sampler. */
    @JvmField
    val WORLD_TEXT_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
        .withVertexShader("core/rendertype_text")
        .withFragmentShader("core/rendertype_text")
        .withSampler("Sampler0")
        .buildSnippet()

    /** The private base snippets of entity, terrain and multidraw terrain pipelines (RenderPipelinesAccessor reads them). */
    private val ENTITY_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder(MATRICES_FOG_LIGHT_DIR_SNIPPET).buildSnippet()

    private val TERRAIN_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder(MATRICES_FOG_LIGHT_DIR_SNIPPET).buildSnippet()

    private val MULTIDRAW_TERRAIN_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder(TERRAIN_SNIPPET).buildSnippet()

    /** Textured GUI quads. */
    @JvmField
    val GUI_TEXTURED: RenderPipeline = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withSampler("Sampler0")
        .build()

    /** Intermediary names of [MATRICES_FOG_LIGHT_DIR_SNIPPET] and [GUI_TEXTURED]. */
    @JvmField
    val field_60127: RenderPipeline.Snippet = MATRICES_FOG_LIGHT_DIR_SNIPPET

    @JvmField
    val field_56883: RenderPipeline = GUI_TEXTURED

    /** Text in the world (name tags). */
    @JvmField
    val TEXT: RenderPipeline = RenderPipeline.builder(WORLD_TEXT_SNIPPET)
        .withLocation(Identifier.withDefaultNamespace("pipeline/text"))
        .build()

    /** Intermediary name of [TEXT]. */
    @JvmField
    val field_56818: RenderPipeline = TEXT
}
